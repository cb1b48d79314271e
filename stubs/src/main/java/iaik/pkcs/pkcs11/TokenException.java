// Stand-in for the IAIK PKCS#11 wrapper, written from its callers; the soft card behind it works on
// the JDK and Bouncy Castle. The message is the PKCS#11 return value name, e.g. "CKR_PIN_INCORRECT".
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
