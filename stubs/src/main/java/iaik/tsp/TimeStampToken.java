/*
 * Stand-in for the IAIK TSP library (iaik.tsp.TimeStampToken), written from its callers: an RFC 3161
 * time-stamp token (CMS SignedData) held by Bouncy Castle.
 */
package iaik.tsp;

import java.io.IOException;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
        this.token = token;
    }

    /** @return the DER of the token's ContentInfo */
    public byte[] getEncoded() throws IOException {
        return token.getEncoded();
    }
}
