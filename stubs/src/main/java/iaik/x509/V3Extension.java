/*
 * Stand-in for IAIK-JCE, written from its callers: base of the typed X.509 v3 extensions. The value
 * is decoded from and encoded to Bouncy Castle ASN.1 objects.
 */
package iaik.x509;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class V3Extension {

    /** The extension's identifier. */
    public abstract ObjectID getObjectID();

    /** Fills this extension from the decoded extnValue. */
    public abstract void init(ASN1Encodable value) throws X509ExtensionException;

    /** The extnValue as an ASN.1 structure. */
    public abstract ASN1Encodable toASN1Object();
}
