/*
 * Wraps one X.509 certificate that comes with no private key so it can be handled as a
 * StorableKeyAndCertificate. The constructor derives the object identifier once, from a
 * SubjectKeyIdentifier built over the certificate's public key. Every getter then reads from the
 * stored certificate. PKCS12Reader and PKCS7Reader wrap each certificate after the first in their
 * ordered chain with this class.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing only the public key in the card.
 */
public class CertificateOnly implements StorableKeyAndCertificate{

    /**
     * The logger.
     */
    private final static Logger logger = LoggerFactory.getLogger(CertificateOnly.class);
    
    /**
     * The certificate to store.
     */
    private final X509Certificate certificate;

    /**
     * The object's identifier to store in card.
     */
    private final byte[] objectId;
    
    /**
     * The identifier is computed here rather than on demand, so a public key that cannot be
     * encoded fails at construction. The failure is logged and rethrown as
     * CertificateImportException.
     */
    public CertificateOnly(X509Certificate certificate) throws CertificateImportException {
        this.certificate = certificate;
        
        SubjectKeyIdentifier ski;
        try {
            ski = new SubjectKeyIdentifier(certificate.getPublicKey());
        } catch (CodingException | NoSuchAlgorithmException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Problem while generating Subject key identifier", ex);
        }
        this.objectId = ski.get();        
    }
    
    @Override
    public PrivateKey getPrivateKey() {
        // Only a certificate is held, so there is never a private key to return.
        return null;
    }

    @Override
    public PublicKey getPublicKey() {
        return this.certificate.getPublicKey();
    }

    @Override
    public Name getCertificateName() {
        return (Name) certificate.getSubjectDN();
    }

    @Override
    public KeyUsage getKeyUsage() {
        try {
            // If the KeyUsage extension cannot be initialised, null is returned instead of an
            // exception.
            return (KeyUsage) certificate.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException ex) {
            return null;
        }
    }

    @Override
    public byte[] getObjectId() {
        return objectId;
    }

    @Override
    public X509Certificate getCertificate() {
        return this.certificate;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        // A lone certificate has no chain of its own, so each call returns a fresh empty list.
        return new ArrayList<>(0);
    }

}
