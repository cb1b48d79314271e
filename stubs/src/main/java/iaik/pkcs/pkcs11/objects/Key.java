// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

public class Key extends Storage {

    private final ByteArrayAttribute id = add(new ByteArrayAttribute("CKA_ID"));
    private final BooleanAttribute derive = add(new BooleanAttribute("CKA_DERIVE"));

    public ByteArrayAttribute getId() {
        return id;
    }

    public BooleanAttribute getDerive() {
        return derive;
    }
}
