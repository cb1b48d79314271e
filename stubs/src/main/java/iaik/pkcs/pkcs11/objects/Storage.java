// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

public class Storage extends Object {

    private final BooleanAttribute token = add(new BooleanAttribute("CKA_TOKEN"));
    private final BooleanAttribute privateAttr = add(new BooleanAttribute("CKA_PRIVATE"));
    private final CharArrayAttribute label = add(new CharArrayAttribute("CKA_LABEL"));

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return privateAttr;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }

    @Override
    public boolean isPrivateObject() {
        return Boolean.TRUE.equals(privateAttr.getBooleanValue());
    }
}
