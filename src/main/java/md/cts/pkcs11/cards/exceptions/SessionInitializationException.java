package md.cts.pkcs11.cards.exceptions;

/**
 * A session with the token cannot be opened.
 */
public class SessionInitializationException extends Exception {

    public SessionInitializationException(Throwable cause) {
        super("The session cannot be initialized", cause);
    }
}
