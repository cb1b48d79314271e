/*
 * Stand-in for IAIK-JCE, written from its callers: the PKCS#9 extensionRequest attribute value, the
 * extensions asked for in a certificate request. Encoded by Bouncy Castle.
 */
package iaik.pkcs.pkcs9;

import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class ExtensionRequest {

    private final ExtensionsGenerator extensions = new ExtensionsGenerator();

    /** Adds a non-critical extension; a second one of the same type is refused. */
    public void addExtension(V3Extension extension) throws X509ExtensionException {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(extension.getObjectID().getID());
        if (extensions.hasExtension(oid)) {
            throw new X509ExtensionException("Extension " + oid + " already present");
        }
        try {
            extensions.addExtension(oid, false, extension.toASN1Object());
        } catch (IOException ex) {
            throw new X509ExtensionException("Cannot encode extension " + oid, ex);
        }
    }

    /** The requested extensions as an ASN.1 structure. */
    public Extensions toASN1Object() {
        return extensions.generate();
    }
}
