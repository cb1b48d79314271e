/*
 * Stand-in for IAIK-JCE, written from its callers: the subject alternative name extension, kept as
 * Bouncy Castle GeneralNames.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjectAltName extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

    private GeneralNames names;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Encodable value) {
        names = GeneralNames.getInstance(value);
    }

    @Override
    public ASN1Encodable toASN1Object() {
        return names;
    }
}
