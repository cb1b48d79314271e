// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

/**
 * Holds fewer attributes than the IAIK PrivateKey, which also has CKA_EXTRACTABLE,
 * CKA_ALWAYS_SENSITIVE and CKA_NEVER_EXTRACTABLE.
 */
public class PrivateKey extends Key {

    private final ByteArrayAttribute subject = add(new ByteArrayAttribute("CKA_SUBJECT"));
    private final BooleanAttribute sensitive = add(new BooleanAttribute("CKA_SENSITIVE"));
    private final BooleanAttribute decrypt = add(new BooleanAttribute("CKA_DECRYPT"));
    private final BooleanAttribute sign = add(new BooleanAttribute("CKA_SIGN"));
    private final BooleanAttribute signRecover = add(new BooleanAttribute("CKA_SIGN_RECOVER"));
    private final BooleanAttribute unwrap = add(new BooleanAttribute("CKA_UNWRAP"));

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap;
    }

    @Override
    public boolean isPrivateObject() {
        return !Boolean.FALSE.equals(getPrivate().getBooleanValue());
    }
}
