/*
 * Stand-in for IAIK-JCE, written from its callers: a PKCS structure could not be processed.
 */
package iaik.pkcs;

public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
