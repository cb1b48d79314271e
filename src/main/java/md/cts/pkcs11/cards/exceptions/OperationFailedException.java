package md.cts.pkcs11.cards.exceptions;

/**
 * An operation failed. The message is a translation key, such as "exception.general.io_exception".
 */
public class OperationFailedException extends Exception {

    public OperationFailedException(String key) {
        super(key);
    }

    public OperationFailedException(String key, Throwable cause) {
        super(key, cause);
    }

    public OperationFailedException(Throwable cause) {
        super("exception.general.unknown_problem", cause);
    }
}
