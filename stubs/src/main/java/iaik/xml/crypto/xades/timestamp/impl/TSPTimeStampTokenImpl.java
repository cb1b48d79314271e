/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl), written from
 * its callers: an RFC 3161 token (iaik.tsp, on Bouncy Castle) as a XAdES time-stamp token.
 */
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;

public class TSPTimeStampTokenImpl implements TimeStampToken {

    private final iaik.tsp.TimeStampToken token;

    public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) {
        this.token = token;
    }

    @Override
    public byte[] getEncoded() throws TimeStampException {
        try {
            return token.getEncoded();
        } catch (IOException ex) {
            throw new TimeStampException("Cannot encode the time-stamp token, " + ex.getMessage());
        }
    }
}
