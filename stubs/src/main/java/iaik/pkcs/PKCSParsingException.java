/*
 * Stand-in for IAIK-JCE, written from its callers: a PKCS structure could not be parsed.
 */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

    public PKCSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
