// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

/**
 * Extends Storage directly here; in IAIK it extends Certificate, which adds CKA_CERTIFICATE_TYPE.
 */
public class X509PublicKeyCertificate extends Storage {

    private final ByteArrayAttribute subject = add(new ByteArrayAttribute("CKA_SUBJECT"));
    private final ByteArrayAttribute id = add(new ByteArrayAttribute("CKA_ID"));
    private final ByteArrayAttribute issuer = add(new ByteArrayAttribute("CKA_ISSUER"));
    private final ByteArrayAttribute serialNumber = add(new ByteArrayAttribute("CKA_SERIAL_NUMBER"));
    private final ByteArrayAttribute value = add(new ByteArrayAttribute("CKA_VALUE"));

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
