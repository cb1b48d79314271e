/*
 * Groups the PKCS#11 objects on a token that share one id: an X.509 certificate object, a public
 * key and a private key. It derives certificate details from the certificate object. addObject
 * sorts each object by type into its slot and takes its id. getCert parses a new X509Certificate
 * from the stored value on every call, and the name, policy, CRL, OCSP, issuer, CA and save
 * helpers all go through it. Equality compares the id and the three objects, while the hash uses
 * only the id.
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateFull {

    private final static Logger logger = LoggerFactory.getLogger(CertificateFull.class);

    /**
     * Set from whichever object was added last; the ids of the objects added are not checked
     * against each other.
     */
    private byte[] id;
    private X509PublicKeyCertificate certificateObject = null;
    private PrivateKey privateKeyObject = null;
    private PublicKey publicKeyObject = null;
    private String label;
    private String providerName;

    public CertificateFull(iaik.pkcs.pkcs11.objects.Object object) {
        addObject(object);
    }

    public CertificateFull() {
    }

    /**
     * A null object changes nothing.
     */
    public final void addObject(iaik.pkcs.pkcs11.objects.Object object) {

        if (object == null) {
            return;
        }

        // The three type checks are separate ifs, so an object matching more than one type fills
        // each matching slot. The label is set only from a certificate object, so key-only entries
        // keep a null label.
        if (object instanceof X509PublicKeyCertificate) {
            X509PublicKeyCertificate certObj = (X509PublicKeyCertificate) object;
            setCertificateObject(certObj);
            // Falls back to "Unnamed" when the certificate object has no label attribute.
            label = certObj.getLabel()!=null?certObj.getLabel().toString():"Unnamed";
            id = certObj.getId().getByteArrayValue();
        }

        if (object instanceof PublicKey) {
            PublicKey pubKeyObj = (PublicKey) object;
            setPublicKeyObject(pubKeyObj);
            id = pubKeyObj.getId().getByteArrayValue();
        }

        if (object instanceof PrivateKey) {
            PrivateKey privateKeyObj = (PrivateKey) object;
            setPrivateKeyObject(privateKeyObj);
            id = privateKeyObj.getId().getByteArrayValue();
        }

    }

    public String getLabel() {
        return label;
    }

    /**
     * Builds a display name from the first subject attribute present, in the order common name,
     * organizational unit, organization. The first policy OID is appended in parentheses. For
     * example, subject CN=Test User with first policy 1.2.3 gives "Test User (1.2.3)". With no
     * certificate it returns "".
     */
    public String getName() {

        X509Certificate certificate = getCert();

        StringBuilder name = new StringBuilder();

        if (certificate == null) {
            return "";
        }

        // An IAIK certificate returns its subject as an IAIK Name, which allows lookup by
        // attribute OID.
        Name subjectName = (Name) certificate.getSubjectDN();
        String dn = subjectName.getRDN(ObjectID.commonName);
        if (dn == null) {
            dn = subjectName.getRDN(ObjectID.organizationalUnit);
        }
        if (dn == null) {
            dn = subjectName.getRDN(ObjectID.organization);
        }

        name.append(dn);

        List<PolicyInformation> policyInfoList = getListOfPolicies();

        if (!policyInfoList.isEmpty()) {
            // Only the first policy is shown, even when the certificate lists several.
            PolicyInformation policyInformation = policyInfoList.get(0);
            String oid = policyInformation.getPolicyIdentifier().getID();

            name.append(" (").append(oid).append(")");
        }

        return name.toString();
    }

    public byte[] getId() {
        return id;
    }

    /**
     * Returns a new mutable list each call. It is empty when there is no certificate, no policies
     * extension, or the extension fails to initialise, in which case the error is logged.
     */
    public List<PolicyInformation> getListOfPolicies() {
        
        List<PolicyInformation> policyInfoList = new ArrayList<>();
        
        if (getCert() == null) {
            return policyInfoList;
        }
        
        try {
            V3Extension policyExtension = getCert().getExtension(CertificatePolicies.oid);

            // Also false when the extension is absent and getExtension yields null.
            if (policyExtension instanceof CertificatePolicies) {
                CertificatePolicies policies = (CertificatePolicies) policyExtension;
                // Copies every policy entry.
                policyInfoList.addAll(Arrays.asList(policies.getPolicyInformation()));
            }

            return policyInfoList;
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
            return policyInfoList;
        }
    }
    
    /**
     * True when any certificate policy identifier equals the given OID by ObjectID.equals; a null
     * OID always gives false.
     */
    public boolean checkCertOidMatch(ObjectID oid) {
        List<PolicyInformation> policyInfoList = getListOfPolicies();
                
        if(oid == null) {
            return false;
        }
        
        for(PolicyInformation policyInformation: policyInfoList) {
            if(oid.equals(policyInformation.getPolicyIdentifier())) return true;
        }
        
        return false;
    }

    public boolean isPriveteKeyPresent() {

        return privateKeyObject != null;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Parses the certificate value bytes on every call, so callers get a new object each time. It
     * returns null when no certificate object was added or when parsing fails, and the failure is
     * logged.
     */
    public X509Certificate getCert() {
        X509Certificate cert = null;

        try {
            if (certificateObject != null) {
                InputStream inStream = new ByteArrayInputStream(certificateObject.getValue().getByteArrayValue());
                cert = new X509Certificate(inStream);
            }
        } catch (IOException | CertificateException ex) {
            logger.error("", ex);
        }
        return cert;
    }

    /**
     * @return the certificateObject
     */
    public X509PublicKeyCertificate getCertificateObject() {
        return certificateObject;
    }

    /**
     * @param certificateObject the certificateObject to set
     */
    public void setCertificateObject(X509PublicKeyCertificate certificateObject) {
        this.certificateObject = certificateObject;
    }

    /**
     * @return the privateKeyObject
     */
    public PrivateKey getPrivateKeyObject() {
        return privateKeyObject;
    }

    /**
     * @param privateKeyObject the privateKeyObject to set
     */
    public void setPrivateKeyObject(PrivateKey privateKeyObject) {
        this.privateKeyObject = privateKeyObject;
    }

    /**
     * @return the publicKeyObject
     */
    public PublicKey getPublicKeyObject() {
        return publicKeyObject;
    }

    /**
     * @param publicKeyObject the publicKeyObject to set
     */
    public void setPublicKeyObject(PublicKey publicKeyObject) {
        this.publicKeyObject = publicKeyObject;
    }

    /**
     * Chooses PEM when the path ends in ".pem" in any letter case, so "a.PEM" is written as PEM
     * and "a.cer" as raw DER.
     */
    public boolean save(String path) {

        if (path.toLowerCase().endsWith(".pem")) {
            return save(path, true);
        }
        return save(path, false);
    }

    /**
     * Returns false on an encoding or write error. A write error can come after the file was
     * created, so the file may already exist. In PEM mode, the Base64 text from storeBase64 sits
     * between the header and a footer with no trailing newline.
     */
    public boolean save(String path, boolean asPem) {
        OutputStream fos = null;
        ByteArrayWrapper baw = null;
        try {
            baw = new ByteArrayWrapper(getCert().getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error("", ex);
            return false;
        }

        try {
            // FileOutputStream replaces any existing file at the path.
            fos = new FileOutputStream(path);

            if (asPem) {
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                baw.storeBase64(fos);
                fos.write("\n-----END CERTIFICATE-----".getBytes());
            } else {
                baw.store(fos);
            }

        } catch (IOException ex) {
            logger.error("", ex);
            return false;
        } finally {
            // The stream is closed on every path once opened; a failure to close is only logged
            // and does not change the return value.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        }

        return true;
    }

    /**
     * Yields null when the extension is absent or cannot be initialised.
     */
    public CRLDistributionPoints getCrlDistributionPoints() {
        try {
            return (CRLDistributionPoints) getCert().getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException ex) {
            return null;
        }
    }

    /**
     * Walks the distribution points in order and returns the first CRL loaded from a URI-named
     * point. A failed load is logged and the next point is tried, and the method returns null when
     * none succeeds.
     */
    public X509CRL getCrl() {
        CRLDistributionPoints distributions = getCrlDistributionPoints();

        if (distributions != null) {
            Enumeration<DistributionPoint> edp = distributions.getDistributionPoints();
            while (edp.hasMoreElements()) {
                DistributionPoint dp = edp.nextElement();

                if (dp.containsUriDpName()) {
                    try {
                        return dp.loadCrl();
                    } catch (IOException | CRLException ex) {
                        logger.error("Cannot get CRL for entry:" + dp, ex);
                    }
                }
                logger.warn("CRL distribution points list is empty");
            }
        } else {
            logger.warn("No CRL distribution points defined for this certificate");
        }
        return null;
    }

    public AuthorityInfoAccess getAuthorityInfoAccess() {
        try {
            return (AuthorityInfoAccess) getCert().getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Returns the URI of the OCSP entry in the authority information access extension, or null
     * when the extension or that entry is missing.
     */
    public String getOCSPUri() {
        AuthorityInfoAccess authorityInfoAccess = getAuthorityInfoAccess();

        if (authorityInfoAccess != null) {
            AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.ocsp);
            if (ad != null) {
                return ad.getUriAccessLocation();
            }
        }
        return null;
    }

    /**
     * Same lookup as getOCSPUri, but for the CA issuers entry.
     */
    public String getIssuerUri() {
        AuthorityInfoAccess authorityInfoAccess = getAuthorityInfoAccess();

        if (authorityInfoAccess != null) {
            AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.caIssuers);
            if (ad != null) {
                return ad.getUriAccessLocation();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class. Ids are compared by content and the PKCS#11 objects by
        // their own equals.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateFull other = (CertificateFull) obj;
        if (!Arrays.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.certificateObject, other.certificateObject)) {
            return false;
        }
        if (!Objects.equals(this.privateKeyObject, other.privateKeyObject)) {
            return false;
        }
        return Objects.equals(this.publicKeyObject, other.publicKeyObject);
    }
    
    public boolean isCa() {
        // getBasicConstraints gives -1 for a non-CA certificate and the path length limit
        // otherwise, so a limit of 0 still counts as a CA.
        return getCert().getBasicConstraints()>=0;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only the id contents, which stays consistent with equals because equal instances
        // always have equal ids.
        hash = 11 * hash + Arrays.hashCode(this.id);
        return hash;
    }

}
