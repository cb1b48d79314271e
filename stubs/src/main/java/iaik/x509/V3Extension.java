/*
 * Stand-in for IAIK-JCE, written from its callers: base of the typed X.509 v3 extensions. The value
 * is decoded from or encoded to Bouncy Castle ASN.1 objects, each only where a caller needs it.
 */
package iaik.x509;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class V3Extension {

    /** The extension's identifier. */
    public abstract ObjectID getObjectID();

    /** Fills this extension from the decoded extnValue; only the extensions read from certificates do. */
    public void init(ASN1Encodable value) throws X509ExtensionException {
        throw new UnsupportedOperationException("Not read from certificates: " + getObjectID().getID());
    }

    /** The extnValue as an ASN.1 structure; only the extensions written into requests give it. */
    public ASN1Encodable toASN1Object() {
        throw new UnsupportedOperationException("Not written into requests: " + getObjectID().getID());
    }
}
