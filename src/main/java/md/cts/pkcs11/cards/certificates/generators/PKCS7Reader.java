/*
 * Reads every X.509 certificate in a file through the IAIK certificate factory and needs at least
 * one. The certificates are ordered so the user certificate comes first, and the rest are wrapped
 * as CertificateOnly entries in the chain. Key usage is read once in the constructor. The object
 * identifier is derived again from the public key on each getObjectId call. No private key is ever
 * held, so getPrivateKey returns null.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for reading PKCS#7/DER files and store them in card.
 */
public class PKCS7Reader implements StorableKeyAndCertificate{

    /**
     * The logger.
     */
    private final static Logger logger = LoggerFactory.getLogger(PKCS7Reader.class);
    
    /**
     * The user certificate located in the file.
     */
    private final X509Certificate certificate;

    /**
     * The eventual associated chain with the certificate read from the file.
     */
    private final List<StorableKeyAndCertificate> chain;

    /**
     * The key usage of the certificate.
     */
    private KeyUsage keyUsage = null;
    
    
    /**
     * Constructor for reader.
     * @param p7File base64 PKCS#7/DER file
     * @throws md.cts.pkcs11.cards.exceptions.CertificateImportException when something unwanted
     */
    public PKCS7Reader(String p7File) throws CertificateImportException {
        this.chain = new ArrayList<>();
        
        // Registration must come before the getInstance call that names the "IAIK" provider.
        // Without it that call throws NoSuchProviderException.
        Security.addProvider(new IAIK());
        logger.info("---Starting reading PKCS#7/DER file:");
        
        logger.info("Loading IAIK X.509 provider");
        CertificateFactory certificateFactory;
        try {
            // Each failure to get the factory is logged and rethrown as CertificateImportException
            // with a message for its cause.
            certificateFactory = CertificateFactory.getInstance("X.509", "IAIK");
        } catch (CertificateException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Invalid certificate", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("", ex);
            throw new CertificateImportException("No such provider", ex);
        }
        
        logger.info("Reading the file and getting certificates from it");
        FileInputStream fileInputStream;
        try {
            // A missing file is reported as CertificateImportException with the message "File not
            // found".
            fileInputStream = new FileInputStream(p7File);
        } catch (FileNotFoundException ex) {
            logger.error("", ex);
            throw new CertificateImportException("File not found", ex);
        }
        
        logger.info("Arrange certificate chain so that the original certificate is first");
        Collection<X509Certificate> certificateChain;
        try {
            // Every certificate in the file is parsed in one call. The finally block closes the
            // stream whether parsing succeeds or fails, and a failure to close is only logged.
            certificateChain = (Collection<X509Certificate>) certificateFactory.generateCertificates(fileInputStream);
        } catch (CertificateException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Cannot load certificate", ex);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
        
        // Rejecting an empty collection guarantees that chainArray[0] exists below.
        if(certificateChain.size() < 1){
            logger.warn("The file doesn't contain any certificate");
            throw new CertificateImportException("Empty file");
        }
        
        // The collection is copied into an array because arrangeCertificateChain takes and returns
        // an array.
        X509Certificate[] chainArray = new X509Certificate[certificateChain.size()];
        int j = 0;
        for(X509Certificate cert: certificateChain){
            chainArray[j++] = cert;
        }
        
        // The array is reordered so that index 0 is the user certificate.
        chainArray = Util.arrangeCertificateChain(chainArray, false);
        
        logger.info("Getting the certificate and put the rest in the chain");
        
        this.certificate = chainArray[0];
        
        // Index 0 is skipped so the user certificate is not stored twice. A file with one
        // certificate leaves the chain empty.
        for(int i=1; i < chainArray.length; i++){
            X509Certificate x509Certificate = chainArray[i];
            chain.add(new CertificateOnly(x509Certificate));
        }
        
        logger.info("Try to get the key usage from the certificate");
        try {
            // If the extension fails to initialise, keyUsage keeps its initial null.
            keyUsage = (KeyUsage) certificate.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
        }
        
        logger.info("---End reading PKCS#7/DER file:");
    }

    @Override
    public PrivateKey getPrivateKey() {
        return null;
    }

    @Override
    public PublicKey getPublicKey() {
        return this.certificate.getPublicKey();
    }

    @Override
    public Name getCertificateName() {
        return (Name) this.certificate.getSubjectDN();
    }

    /**
     * Returns the key usage of the certificate.
     * @return the key usage, null if it could not be read
     */
    @Override
    public KeyUsage getKeyUsage() {
        return this.keyUsage;
    }

    @Override
    public byte[] getObjectId() {
        SubjectKeyIdentifier ski = null;
        try {
            // The identifier is rebuilt from the public key on every call rather than cached.
            ski = new SubjectKeyIdentifier(certificate.getPublicKey());
        } catch (CodingException | NoSuchAlgorithmException ex) {
            logger.error("", ex);
        }
        return ski.get();
    }

    @Override
    public X509Certificate getCertificate() {
        return this.certificate;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        return chain;
    }

}
