/*
 * Stand-in for IAIK-JCE, written from its callers: an X.509 extension could not be handled.
 */
package iaik.x509;

public class X509ExtensionException extends Exception {

    public X509ExtensionException(String message) {
        super(message);
    }

    public X509ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
