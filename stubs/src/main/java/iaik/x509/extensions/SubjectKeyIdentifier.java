/*
 * Stand-in for IAIK-JCE, written from its callers: the subject key identifier extension. From a
 * public key it is the SHA-1 of the subjectPublicKey bits (RFC 5280, 4.2.1.2, method 1), made by
 * Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    private byte[] id;

    public SubjectKeyIdentifier(PublicKey publicKey) throws CodingException, NoSuchAlgorithmException {
        try {
            id = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).getKeyIdentifier();
        } catch (RuntimeException ex) {
            throw new CodingException("Cannot decode the public key", ex);
        }
    }

    public byte[] get() {
        return id.clone();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public ASN1Encodable toASN1Object() {
        return new DEROctetString(id);
    }
}
