/*
 * Stand-in for the IAIK TSP library (iaik.tsp.transport.http.TspHttpClient), written from its callers:
 * sends an RFC 3161 request over HTTP (application/timestamp-query) with the JDK's HttpURLConnection
 * and checks the granted token against the request with Bouncy Castle.
 */
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;

public class TspHttpClient {

    private final URL url;

    public TspHttpClient(URL url) {
        this.url = url;
    }

    /**
     * @return the response; an HTTP error or a reply that is no time-stamp reply is an error response
     * @throws CodingException when a granted token does not answer this request
     */
    public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
        byte[] query = request.getEncoded();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = con.getOutputStream()) {
                out.write(query);
            }
            int code = con.getResponseCode();
            String type = con.getContentType();
            if (code != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("application/timestamp-reply")) {
                return new TspHttpResponse(null, "HTTP " + code + " " + con.getResponseMessage() + ", " + type);
            }
            byte[] reply;
            try (InputStream in = con.getInputStream()) {
                reply = in.readAllBytes();
            }
            TimeStampResp resp = new TimeStampResp(reply);
            if (resp.getTimeStampToken() != null) {
                try {
                    resp.toBouncyCastle().validate(new TimeStampRequest(query));
                } catch (TSPException ex) {
                    throw new CodingException("Time-stamp response does not match the request: " + ex.getMessage(), ex);
                }
            }
            return new TspHttpResponse(resp, null);
        } finally {
            con.disconnect();
        }
    }
}
