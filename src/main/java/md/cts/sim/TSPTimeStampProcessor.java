package md.cts.sim;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.TimeStampReq;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.crypto.OctetStreamData;

/**
 * Base of the RFC 3161 time-stamp processors: digests the data to time-stamp and builds the request.
 */
public abstract class TSPTimeStampProcessor {

    private static final SecureRandom random = new SecureRandom();

    private final AlgorithmID digestAlgorithm;

    /**
     * @param timeSleep not used: the HTTP client keeps its own time-outs
     */
    public TSPTimeStampProcessor(int timeSleep, AlgorithmID digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * @return the digest of the data with the processor's digest algorithm
     */
    protected byte[] calculateMessageImprint(OctetStreamData data) throws IOException {
        try (InputStream in = data.getOctetStream()) {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm.getName());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * @return a request for the imprint with a random nonce, asking the TSA certificate into the token
     */
    protected TimeStampReq createTimeStampReq(byte[] messageImprint) {
        return new TimeStampReq(digestAlgorithm.getAlgorithm().getID(), messageImprint,
                new BigInteger(64, random), true);
    }
}
