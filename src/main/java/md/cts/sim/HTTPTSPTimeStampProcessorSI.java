/*
 * Gets a time-stamp token for a message from a time-stamp server over HTTP. Inherited helpers
 * build the request from the message imprint, which is posted to the URL fixed at construction.
 * Every failure path ends in TimeStampException.
 */
package md.cts.sim;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.crypto.OctetStreamData;

public class HTTPTSPTimeStampProcessorSI extends TSPTimeStampProcessor implements TimeStampProcessor {

	private final URL url;

	public HTTPTSPTimeStampProcessorSI(String tspUrl, int timeSleep, AlgorithmID digestAlgorithm) throws MalformedURLException {
		super(timeSleep, digestAlgorithm);
		// Parsing here makes a malformed address fail at construction, not at each time-stamp
		// call.
		this.url = new URL(tspUrl);
	}

	@Override
	public TimeStampToken timeStamp(OctetStreamData message) throws TimeStampException {
		TspHttpResponse response;
		try {
			// A new client is made per call; only the URL is shared.
			TspHttpClient httpClient = new TspHttpClient(this.url);
			TimeStampReq request = createTimeStampReq(calculateMessageImprint(message));
			response = httpClient.sendRequest(request);
		} catch(IOException | CodingException e) {
			// The cause is not chained, so only its message survives.
			throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
		}
		if (response.isErrorResponse()) {
			throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
		}
		TimeStampResp timeStampResp = response.getTimeStampResp();
		iaik.tsp.TimeStampToken timeStampToken = timeStampResp.getTimeStampToken();
		// A response without a token is rejected with the server's PKI failure info.
		if(timeStampToken == null)
			throw new TimeStampException("Failed to receive time-stamp, " + timeStampResp.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo());

		// The library token is wrapped in the XAdES token type the interface returns.
		return new TSPTimeStampTokenImpl(timeStampToken);
	}

}
