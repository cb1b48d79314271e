// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

/**
 * A mechanism by its PKCS#11 code (CKM_RSA_PKCS = 1, CKM_RSA_X_509 = 3, ...).
 */
public class Mechanism {

    private final long code;

    private Mechanism(long code) {
        this.code = code;
    }

    public static Mechanism get(long code) {
        return new Mechanism(code);
    }

    public long getMechanismCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Mechanism && ((Mechanism) obj).code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }
}
