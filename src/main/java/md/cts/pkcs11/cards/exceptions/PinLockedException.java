package md.cts.pkcs11.cards.exceptions;

/**
 * The PIN is locked after too many wrong attempts.
 */
public class PinLockedException extends Exception {

    public PinLockedException(Throwable cause) {
        super("The PIN is locked", cause);
    }
}
