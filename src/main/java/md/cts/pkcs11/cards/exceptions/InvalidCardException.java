package md.cts.pkcs11.cards.exceptions;

/**
 * The card or its information cannot be read.
 */
public class InvalidCardException extends Exception {

    public InvalidCardException() {
        super("The card is not valid");
    }

    public InvalidCardException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
