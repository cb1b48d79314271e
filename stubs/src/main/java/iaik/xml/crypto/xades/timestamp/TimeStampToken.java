/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.timestamp.TimeStampToken), written from its
 * callers: a time-stamp token as XAdES encapsulates it.
 */
package iaik.xml.crypto.xades.timestamp;

public interface TimeStampToken {

    /** @return the DER encoding that goes into an EncapsulatedTimeStamp */
    byte[] getEncoded() throws TimeStampException;
}
