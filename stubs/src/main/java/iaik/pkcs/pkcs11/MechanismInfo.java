// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

/**
 * Flags of one mechanism of the soft card.
 */
public class MechanismInfo {

    private final boolean sign;
    private final boolean signRecover;
    private final boolean decrypt;
    private final boolean unwrap;

    MechanismInfo(boolean sign, boolean signRecover, boolean decrypt, boolean unwrap) {
        this.sign = sign;
        this.signRecover = signRecover;
        this.decrypt = decrypt;
        this.unwrap = unwrap;
    }

    public boolean isSign() {
        return sign;
    }

    public boolean isSignRecover() {
        return signRecover;
    }

    public boolean isDecrypt() {
        return decrypt;
    }

    public boolean isDerive() {
        return false;
    }

    public boolean isUnwrap() {
        return unwrap;
    }
}
