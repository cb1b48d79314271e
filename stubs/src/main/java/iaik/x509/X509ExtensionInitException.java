/*
 * Stand-in for IAIK-JCE, written from its callers: an X.509 extension of a certificate could not be
 * decoded.
 */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

    public X509ExtensionInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
