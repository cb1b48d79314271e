/*
 * Checked exception raised when the PKCS#11 module cannot be initialized.
 */
package md.cts.pkcs11.cards.exceptions;

/**
 * The PKCS#11 module cannot be initialized.
 */
public class PKCS11InitializationException extends Exception {

    /**
     * Without arguments, it uses a fixed English message.
     */
    public PKCS11InitializationException() {
        super("The PKCS#11 module cannot be initialized");
    }

    public PKCS11InitializationException(String msg) {
        super(msg);
    }
}
