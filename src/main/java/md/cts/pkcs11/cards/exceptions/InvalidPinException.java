package md.cts.pkcs11.cards.exceptions;

/**
 * Provide the Exception where the PIN (passowrd) entered was invalid.
 *
 */
public class InvalidPinException extends Exception {

    private final int nbrRetries = 0;

    public InvalidPinException() {
        super("The provided PIN is invalid!");
    }

    public InvalidPinException(String msg) {
        super(msg);
    }

    public InvalidPinException(Throwable cause) {
        // Delegates to the no-argument constructor so the default message is kept alongside the
        // cause.
        this();
        initCause(cause);
    }
}
