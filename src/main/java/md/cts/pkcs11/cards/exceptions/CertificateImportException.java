/*
 * Checked exception raised when a certificate or key cannot be imported.
 */
package md.cts.pkcs11.cards.exceptions;

/**
 * A certificate or key cannot be imported.
 */
public class CertificateImportException extends Exception {

    /**
     * Without arguments, it uses a fixed English message.
     */
    public CertificateImportException() {
        super("The certificate cannot be imported");
    }

    public CertificateImportException(String msg) {
        super(msg);
    }

    public CertificateImportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
