/*
 * Stand-in for IAIK-JCE, written from its callers: the key usage extension. get() gives the bits as
 * 1 << n for the named bit n of RFC 5280 (digitalSignature 1, nonRepudiation 2, keyEncipherment 4,
 * dataEncipherment 8, keyAgreement 0x10, keyCertSign 0x20, cRLSign 0x40, encipherOnly 0x80,
 * decipherOnly 0x100), the values CertificateCardImporter tests. Decoded by Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;

public class KeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

    private int usage;

    public int get() {
        return usage;
    }

    /** Bouncy Castle numbers bit n as the (7 - n % 8)th bit of byte n / 8. */
    private static int bcBit(int n) {
        return 1 << (8 * (n / 8) + 7 - n % 8);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Encodable value) {
        org.bouncycastle.asn1.x509.KeyUsage bc = org.bouncycastle.asn1.x509.KeyUsage.getInstance(value);
        usage = 0;
        for (int n = 0; n < 9; n++) {
            if (bc.hasUsages(bcBit(n))) {
                usage |= 1 << n;
            }
        }
    }
}
