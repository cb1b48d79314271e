/*
 * Loads a password-protected PKCS#12 file and keeps its private key, its user certificate and the
 * remaining certificates. The constructor does all the work in order: it registers the IAIK
 * provider, parses the file, verifies and decrypts it with the password, and takes the key,
 * accepting RSA only. It then orders the certificates with the user certificate first, wraps the
 * others as CertificateOnly entries, and derives the object identifier and key usage. The getters
 * only read this state. A library error starting with the undecryptable-key message becomes
 * InvalidCertificatePasswordException; other parse, I/O or PKCS errors become
 * CertificateImportException.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;
import md.cts.pkcs11.cards.exceptions.InvalidCertificatePasswordException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for reading PKCS#12 files and store them in card.
 */
public class PKCS12Reader implements StorableKeyAndCertificate{

    /**
     * The logger.
     */
    private final static Logger logger = LoggerFactory.getLogger(PKCS12Reader.class);
    
    /**
     * Store here the private key. Shouldn't be null.
     */
    private final PrivateKey privateKey;
    
    /**
     * Store the object id from certificate.
     */
    private final byte[] objectId;

    /**
     * The X509 certificate found in the file.
     */
    X509Certificate userCertificate;
    
    /**
     * The rest of the certificate chain.
     */
    List<StorableKeyAndCertificate> chain = new ArrayList<>(2);

    /**
     * The key usage of the certificate.
     */
    private KeyUsage keyUsage;

    /**
     * Constructor for base PKCS#12 reader.
     * @param p12File pkcs12 file
     * @param filePassword the password to protect that file
     * @throws md.cts.pkcs11.cards.exceptions.CertificateImportException when something unexpected
     * @throws md.cts.pkcs11.cards.exceptions.InvalidCertificatePasswordException if the password is wrong
     */
    public PKCS12Reader(String p12File, char[] filePassword) throws CertificateImportException, InvalidCertificatePasswordException{
        try {
            logger.info("---Starting reading PKCS#12 file:");
            logger.info("Loading IAIK provider");
            // The provider must be registered before the PKCS#12 parsing and decryption below.
            // Adding a provider that is already installed leaves the provider list unchanged.
            Security.addProvider(new IAIK());
            
            logger.info("Reading the file and getting certificates from it");
            PKCS12 pkcs12Object;
            // The stream closes as soon as the PKCS12 object is built; verify and decrypt then
            // work on the parsed object.
            try (InputStream dataInputStream = new FileInputStream(p12File)) {
                pkcs12Object = new PKCS12(dataInputStream);
            }
            // Verification with the password runs before decryption. A failure in either raises a
            // PKCSException that is classified in the last catch.
            pkcs12Object.verify(filePassword);
            
            pkcs12Object.decrypt(filePassword);
            
            // Only the key from the single key bag returned here is kept.
            KeyBag keyBag = pkcs12Object.getKeyBag();
            privateKey = keyBag.getPrivateKey();
            // A key of any other algorithm, for example EC, stops the import.
            if(!privateKey.getAlgorithm().equals("RSA")){
                throw new CertificateImportException("Only RSA supported");
            }
            
            logger.info("Arrange certificate chain so that the original certificate is first");
            CertificateBag certificateBags[] = pkcs12Object.getCertificateBags();
            X509Certificate certificateChain[] = CertificateBag.getCertificates(certificateBags);
            // Reorders the array so that index 0 holds the user certificate that belongs with the
            // private key.
            certificateChain = Util.arrangeCertificateChain(certificateChain, false);
            userCertificate = certificateChain[0];
            
            // Starting at 1 keeps the user certificate out of the chain. For example, with three
            // certificates the chain gets two CertificateOnly entries. Any of them may throw
            // CertificateImportException while deriving its identifier.
            for(int i=1; i < certificateChain.length; i++){
                X509Certificate x509Certificate = certificateChain[i];
                chain.add(new CertificateOnly(x509Certificate));
            }
            
            SubjectKeyIdentifier ski;
            try {
                // The identifier is derived from the user certificate's public key, the same way
                // CertificateOnly derives its own.
                ski = new SubjectKeyIdentifier(userCertificate.getPublicKey());
            } catch (CodingException | NoSuchAlgorithmException ex) {
                logger.error("", ex);
                throw new CertificateImportException();
            }
            this.objectId = ski.get();
            
            logger.info("Try to get the key usage from the certificate");
            try {
                // A malformed extension is logged and key usage stays null, which is what
                // getKeyUsage then reports.
                keyUsage = (KeyUsage) userCertificate.getExtension(KeyUsage.oid);
            } catch (X509ExtensionInitException ex) {
                logger.error("", ex);
                keyUsage = null;
            }
            
        } catch (PKCSParsingException | IOException ex) {
            throw new CertificateImportException("Problem reading file", ex);
        } catch (PKCSException ex) {
            // A wrong password is recognised only by this message prefix. Any other PKCSException
            // is treated as a generic read failure.
            if(ex.getMessage().startsWith("Unable to decrypt PrivateKey!")){
                throw new InvalidCertificatePasswordException(ex);
            }
            throw new CertificateImportException("Problem reading file", ex);
        }
        logger.info("---End reading PKCS#12 file:");
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return userCertificate.getPublicKey();
    }

    @Override
    public Name getCertificateName() {
        return (Name) userCertificate.getSubjectDN();
    }

    /**
     * Returns the key usage of the certificate.
     * @return the key usage, null if it could not be read
     */
    @Override
    public KeyUsage getKeyUsage() {
        return keyUsage;
    }

    @Override
    public byte[] getObjectId() {
        return this.objectId;
    }

    @Override
    public X509Certificate getCertificate() {
        return this.userCertificate;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        return chain;
    }

}
