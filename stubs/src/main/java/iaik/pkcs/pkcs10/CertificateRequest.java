/*
 * Stand-in for IAIK-JCE, written from its callers: a PKCS#10 certificate request. sign builds the
 * CertificationRequestInfo with Bouncy Castle and signs its DER with a JCA Signature.
 */
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertificateRequest {

    private final PublicKey publicKey;
    private final Name subject;
    private final List<ASN1Encodable> attributes = new ArrayList<>();
    private CertificationRequest request;

    public CertificateRequest(PublicKey publicKey, Name subject) {
        this.publicKey = publicKey;
        this.subject = subject;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute.toASN1Object());
        request = null;
    }

    /** Signs the request with the subject's private key (e.g. AlgorithmID.sha1WithRSAEncryption). */
    public void sign(AlgorithmID algorithm, PrivateKey privateKey)
            throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        CertificationRequestInfo info = new CertificationRequestInfo(X500Name.getInstance(subject.getEncoded()),
                SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()),
                new DERSet(attributes.toArray(new ASN1Encodable[0])));
        Signature signature = Signature.getInstance(algorithm.getName());
        signature.initSign(privateKey);
        try {
            signature.update(info.getEncoded(ASN1Encoding.DER));
        } catch (IOException ex) {
            throw new SignatureException("Cannot encode the request", ex);
        }
        request = new CertificationRequest(info, new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(algorithm.getAlgorithm().getID()), DERNull.INSTANCE),
                new DERBitString(signature.sign()));
    }

    /** The DER encoding of the signed request. */
    public byte[] toByteArray() {
        if (request == null) {
            throw new IllegalStateException("Certificate request not signed");
        }
        try {
            return request.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
