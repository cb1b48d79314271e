/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.timestamp.TimeStampException), written from its
 * callers: a time-stamp could not be obtained.
 */
package iaik.xml.crypto.xades.timestamp;

public class TimeStampException extends Exception {

    public TimeStampException(String message) {
        super(message);
    }
}
