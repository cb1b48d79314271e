/*
 * Stand-in for IAIK-JCE, written from its callers: an X.509 certificate whose DNs are iaik Names and
 * whose extensions come back typed. Parsing, checks and signature verification are handed to the
 * JDK's own certificate parsed from the same bytes.
 */
package iaik.x509;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class X509Certificate extends java.security.cert.X509Certificate {

    private final java.security.cert.X509Certificate cert;
    private final Name subject;
    private final Name issuer;

    public X509Certificate(byte[] encoded) throws CertificateException {
        this(parse(new ByteArrayInputStream(encoded)));
    }

    /** Reads one DER or PEM certificate from the stream. */
    public X509Certificate(InputStream in) throws IOException, CertificateException {
        this(parse(in));
    }

    private X509Certificate(java.security.cert.X509Certificate cert) throws CertificateException {
        this.cert = cert;
        try {
            subject = new Name(cert.getSubjectX500Principal().getEncoded());
            issuer = new Name(cert.getIssuerX500Principal().getEncoded());
        } catch (CodingException ex) {
            throw new CertificateException(ex);
        }
    }

    private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
        try {
            return (java.security.cert.X509Certificate)
                    CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        } catch (NoSuchProviderException ex) {
            throw new CertificateException(ex);
        }
    }

    /** The typed extension with that identifier, or null when the certificate has none (or it is of a type not handled here). */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] value = cert.getExtensionValue(oid.getID());
        V3Extension extension = newExtension(oid.getID());
        if (value == null || extension == null) {
            return null;
        }
        try {
            extension.init(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets()));
            return extension;
        } catch (IOException | RuntimeException | X509ExtensionException ex) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid.getID(), ex);
        }
    }

    private static V3Extension newExtension(String oid) {
        // Only these four identifiers get a typed extension here, so any other extension, such as
        // basic constraints or extended key usage, gives null even when present, whereas IAIK-JCE
        // decodes those too.
        switch (oid) {
            case "2.5.29.15": return new KeyUsage();
            case "2.5.29.31": return new CRLDistributionPoints();
            case "2.5.29.32": return new CertificatePolicies();
            case "1.3.6.1.5.5.7.1.1": return new AuthorityInfoAccess();
            default: return null;
        }
    }

    @Override
    public Name getSubjectDN() {
        return subject;
    }

    @Override
    public Name getIssuerDN() {
        return issuer;
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return cert.toString();
    }
}
