package md.cts.pkcs11.cards.exceptions;

/**
 * The password of a certificate file is wrong.
 */
public class InvalidCertificatePasswordException extends Exception {

    public InvalidCertificatePasswordException(Throwable cause) {
        super("The certificate password is invalid", cause);
    }
}
