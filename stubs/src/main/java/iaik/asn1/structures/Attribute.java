/*
 * Stand-in for IAIK-JCE, written from its callers: a PKCS#9 attribute (type and values), here the
 * extension request of a certificate request. Encoded through Bouncy Castle.
 */
package iaik.asn1.structures;

import iaik.pkcs.pkcs9.ExtensionRequest;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class Attribute {

    private final org.bouncycastle.asn1.pkcs.Attribute attribute;

    public Attribute(ExtensionRequest extensionRequest) {
        attribute = new org.bouncycastle.asn1.pkcs.Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensionRequest.toASN1Object()));
    }

    /** The attribute as an ASN.1 structure. */
    public org.bouncycastle.asn1.pkcs.Attribute toASN1Object() {
        return attribute;
    }
}
