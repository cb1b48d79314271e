/*
 * Builds a certificate signing request around a freshly generated RSA key pair and keeps that pair
 * so it can be stored. Callers set the subject name, optional extensions and key length through
 * setters, then call saveCSRFile. That call runs createCSR, which generates the keys, stores them
 * with the object identifier, and signs a PKCS#10 request written to the file as PEM. Until
 * saveCSRFile runs, the keys and the identifier are null, and each later call replaces them with a
 * new pair. No certificate has been issued yet, so getCertificate returns null and the chain is
 * empty.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a new keypair associated to the sign request.The sign request must
 * be handled to authority.
 */
public class SigningRequest implements StorableKeyAndCertificate{

    /**
     * The logger.
     */
    private final static Logger logger = LoggerFactory.getLogger(SigningRequest.class);
    
    /**
     * The name information.
     */
    private Name name;
    
    /**
     * The key dedicated usage.
     */
    private KeyUsage usage;

    /**
     * The key extended usage.
     */
    private ExtendedKeyUsage extendedUsage;

    /**
     * The key policies.
     */
    private CertificatePolicies policies;

    /**
     * The alternative name information.
     */
    private SubjectAltName alternativeName;

    
    /**
     * The length of the key pair.
     */
    private int keyLength = 2048;


    /**
     * The private key.
     */
    private PrivateKey privateKey;
    
    /**
     * The public key.
     */
    private PublicKey publicKey;

    /**
     * The key usage of the certificate.
     */
    private KeyUsage keyUsage;

    /**
     * Keep the objectId generated from csr
     */
    private byte[] objectId;

    /**
     * An existing file is deleted and recreated before writing. I/O failures are logged and not
     * rethrown, so the caller receives no error.
     */
    public void saveCSRFile(File f){

        try {
            if(f.exists()){
                f.delete();
            }
            f.createNewFile();
            
            // Building the request also generates and stores the key pair and object identifier as
            // a side effect.
            CertificateRequest csr = createCSR();
            String certData = Util.toPemString(csr);
            FileOutputStream fos = new FileOutputStream(f);
            System.out.println(Util.toPemString(csr));
            PrintWriter pw = new PrintWriter(fos);
            pw.print(certData);
            pw.close();
            fos.close();
            
        } catch (FileNotFoundException ex) {
            logger.error("", ex);
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    private CertificateRequest createCSR() {
        KeyPair kp = generateKeyPair();
        // The pair is stored before the request is built, so getPrivateKey and getPublicKey return
        // the keys matching the saved request.
        this.privateKey = kp.getPrivate();
        this.publicKey = kp.getPublic();
        
        try {
            // The subject is whatever name setName stored, which is also what getCertificateName
            // returns.
            CertificateRequest csr = new CertificateRequest(kp.getPublic(), this.name);

            ExtensionRequest extensionRequest = new ExtensionRequest();
            
            // Each optional extension is added only when its setter was given a value.
            if(usage != null){
                extensionRequest.addExtension(usage);
            }

            if(extendedUsage != null){
                extensionRequest.addExtension(extendedUsage);
            }
            
            if(policies != null){
                extensionRequest.addExtension(policies);
            }

            if(alternativeName != null){
                extensionRequest.addExtension(alternativeName);
            }

            // The identifier comes from the new public key and is both kept as objectId and placed
            // in the request.
            SubjectKeyIdentifier ski = new SubjectKeyIdentifier(this.publicKey);
            this.objectId = ski.get();
            extensionRequest.addExtension(ski);

            csr.addAttribute(new Attribute(extensionRequest));
            // The request is signed with the new private key using SHA-1 with RSA.
            csr.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
            return csr;

        } catch (CodingException | X509ExtensionException | SignatureException | NoSuchAlgorithmException | InvalidKeyException ex) {
            logger.error("", ex);
        }
        // Any encoding, extension, key or signature error is logged, and null is returned instead
        // of a request.
        return null;
    }

    private KeyPair generateKeyPair() {
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            // The size comes from keyLength, 2048 unless setKeyLength was called before
            // saveCSRFile.
            kpg.initialize(this.keyLength);
            return kpg.genKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            logger.error("", ex);
        }
        return null;
    }

    public SubjectAltName getAlternativeName() {
        return alternativeName;
    }

    public void setAlternativeName(SubjectAltName alternativeName) {
        this.alternativeName = alternativeName;
    }

    public ExtendedKeyUsage getExtendedUsage() {
        return extendedUsage;
    }

    public void setExtendedUsage(ExtendedKeyUsage extendedUsage) {
        this.extendedUsage = extendedUsage;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public CertificatePolicies getPolicies() {
        return policies;
    }

    public void setPolicies(CertificatePolicies policies) {
        this.policies = policies;
    }

    public KeyUsage getUsage() {
        return usage;
    }

    public void setUsage(KeyUsage usage) {
        this.usage = usage;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    @Override
    public Name getCertificateName() {
        return this.name;
    }

    /**
     * Returns the key usage of the certificate.
     * @return the key usage, null when not set
     */
    @Override
    public KeyUsage getKeyUsage() {
        // Returns the value passed to setUsage, the same one requested as an extension.
        return usage;
    }

    @Override
    public byte[] getObjectId() {
        return this.objectId;
    }

    @Override
    public X509Certificate getCertificate() {
        // Only a request exists at this stage, so there is no certificate to return.
        return null;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        return new ArrayList<>(0);
    }

}
