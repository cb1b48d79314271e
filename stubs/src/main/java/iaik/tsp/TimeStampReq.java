/*
 * Stand-in for the IAIK TSP library (iaik.tsp.TimeStampReq), written from its callers: an RFC 3161
 * time-stamp request, encoded by Bouncy Castle's TimeStampRequestGenerator.
 */
package iaik.tsp;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampReq {

    private final TimeStampRequest request;

    /**
     * @param hashAlgorithm the OID of the digest algorithm of the imprint
     * @param hashedMessage the digest of the data to time-stamp
     * @param nonce a nonce the response must repeat, or null
     * @param certReq whether the TSA certificate is asked into the token
     */
    public TimeStampReq(String hashAlgorithm, byte[] hashedMessage, BigInteger nonce, boolean certReq) {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        request = generator.generate(new ASN1ObjectIdentifier(hashAlgorithm), hashedMessage, nonce);
    }

    public byte[] getEncoded() throws IOException {
        return request.getEncoded();
    }
}
