/*
 * Stand-in for IAIK-JCE, written from its callers: the extended key usage extension (key purpose
 * identifiers). Encoded by Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtendedKeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

    private ObjectID[] purposes = new ObjectID[0];

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Encodable value) {
        KeyPurposeId[] ids = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages();
        purposes = new ObjectID[ids.length];
        for (int i = 0; i < ids.length; i++) {
            purposes[i] = new ObjectID(ids[i].getId());
        }
    }

    @Override
    public ASN1Encodable toASN1Object() {
        KeyPurposeId[] ids = new KeyPurposeId[purposes.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(purposes[i].getID()));
        }
        return new org.bouncycastle.asn1.x509.ExtendedKeyUsage(ids);
    }
}
