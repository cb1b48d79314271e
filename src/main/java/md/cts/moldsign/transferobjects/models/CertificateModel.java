/*
 * Wraps an IAIK X509Certificate with descriptive data (identifier, label, provider, trust and
 * verification status, private-key flag) as a serializable, JAXB-mapped result object. Every path
 * that installs a certificate ends in setCertificate, which caches the subject and issuer DN
 * strings, the first policy OID and the CA flag from it. The other constructors and
 * setCertificateBase64 first convert their input to an IAIK certificate. In XML the certificate
 * travels as the Base64 certificateBase64 property, because the certificate accessors are
 * excluded. The cached strings have their own setters, so they can drift from the certificate they
 * came from.
 */
package md.cts.moldsign.transferobjects.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public final class CertificateModel
        implements Serializable, WorkerResult
{
    /**
     * Status codes stored in verified. A new model starts at VERIFICATION_NOT_CHECKED (-1) until
     * setVerified stores another value.
     */
    public static final int VERIFICATION_NOT_CHECKED = -1;
    public static final int VERIFICATION_OK = 0;
    public static final int VERIFICATION_EXPIRED = 1;
    public static final int VERIFICATION_REVOKED = 2;
    public static final int VERIFICATION_REVOKATION_NOT_AVAILABLE = 3;
    public static final int VERIFICATION_NOT_TRUSTED = 4;
    public static final int VALID_FOR_NONE = 0;
    public static final int VALID_FOR_SIGNING = 1;
    public static final int VALID_FOR_ENCRYPTION = 2;

    private final static Logger logger =
        LoggerFactory.getLogger(CertificateModel.class);

    private String certificateId;
    private String label;
    private String providerId;
    private String policy;
    private String certificateName;
    /**
     * subjectDN, issuerDN, policy and authority are recomputed on every setCertificate call. The
     * setters for the first three overwrite them without touching the certificate.
     */
    private String subjectDN;
    private String issuerDN;
    private boolean authority;
    private boolean trusted;
    /**
     * Java serialization skips this field, so a deserialized model keeps its DN and policy strings
     * but has no certificate object.
     */
    transient private X509Certificate certificate;
    private int verified = VERIFICATION_NOT_CHECKED;
    private boolean privateKeyPresent;

    public CertificateModel()
    {
    }

    public CertificateModel(X509Certificate certificate)
    {
        setCertificate(certificate);
    }

    /**
     * Re-encodes a standard JCA certificate to its DER bytes and parses those bytes into the IAIK
     * certificate class.
     */
    public CertificateModel(java.security.cert.X509Certificate certificate)
    {
        X509Certificate cert = null;
        try {
            cert = new X509Certificate(certificate.getEncoded());
        }
        catch (CertificateException ex)
        {
            logger.error("CertificateModel", ex);
        }
        setCertificate(cert);
    }

    /**
     * The identity fields are assigned directly, and the certificate-derived fields come from
     * setCertificate.
     */
    public CertificateModel(String certificateId, String label, String providerId, X509Certificate certificate, boolean privateKeyPresent)
    {
        this.certificateId = certificateId;
        this.label = label;
        this.providerId = providerId;
        setCertificate(certificate);
        this.privateKeyPresent = privateKeyPresent;
    }

    /**
     * Shares the same certificate object with the source. verified, trusted and certificateName
     * are not copied. The DN and policy strings are recomputed from the certificate, so values
     * changed earlier through their setters are not carried over.
     */
    public CertificateModel(CertificateModel cm)
    {
        this(cm.certificateId, cm.label, cm.providerId,
                cm.certificate, cm.privateKeyPresent);
    }

    /**
     * @return the certificate encoded as Base64, or null if it cannot be encoded
     */
    public String getCertificateBase64()
    {
        String base64 = null;
        try
        {
            // Returns null when the certificate cannot be encoded. The error is only logged.
            base64 = DatatypeConverter.printBase64Binary(certificate.getEncoded());
        } catch (CertificateEncodingException ex)
        {
            logger.error("getCertificateBase64", ex);
        }
        return base64;
    }

    /**
     * @param certificate the Base64-encoded certificate to set
     */
    public void setCertificateBase64(String certificate)
    {
        // Decodes the Base64 text to DER bytes and parses them. On a parse failure the error is
        // only logged, and the previous certificate and its derived fields stay unchanged.
        byte[] data = DatatypeConverter.parseBase64Binary(certificate);
        try
        {
            setCertificate(new X509Certificate(data));
        }
        catch (CertificateException ex)
        {
            logger.error("setCertificateBase64", ex);
        }
    }

    /**
     * @return the certificate attribute
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @param certificate the certificate to set
     */
    @XmlTransient
    public final void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        // The field is assigned first because getPolicyOid reads this.certificate. Moving that
        // call above the assignment would read the policy of the previously held certificate.
        subjectDN = certificate.getSubjectDN().getName();
        issuerDN = certificate.getIssuerDN().getName();
        policy = getPolicyOid();
        // getBasicConstraints returns -1 for a non-CA certificate and the path-length limit (0 or
        // more) for a CA, so any value of 0 or more marks an authority.
        authority = (certificate.getBasicConstraints() >= 0);
    }

    /**
     * Builds display rows for version, serial number and start of validity, passing the same text
     * for both value arguments of each row.
     */
    @XmlTransient
    public List<CertificateDetailsModel> getCertificateDetails()
    {
        List<CertificateDetailsModel> cdm = new ArrayList<>();
        // A new formatter is created on each call, so no formatter is shared between calls. It
        // formats in the JVM's default time zone.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        cdm.add(new CertificateDetailsModel("Version", "cdm.version",
                "V" + certificate.getVersion(),
                "V" + certificate.getVersion()));
        // The serial is printed from the BigInteger's two's-complement bytes. A serial of 128
        // becomes bytes 00 80, so it is shown as "0080".
        cdm.add(new CertificateDetailsModel("Serial Number", "cdm.serialNumber",
                DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray()),
                DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray())));
        cdm.add(new CertificateDetailsModel("Valid from", "cdm.validFrom",
                df.format(certificate.getNotBefore()),
                df.format(certificate.getNotBefore())));
        return cdm;
    }

    /**
     * @return the certificateId attribute
     */
    public String getCertificateId() {
        return certificateId;
    }

    /**
     * @param certificateId the certificateId to set
     */
    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    /**
     * @return the issuerDN attribute
     */
    public String getIssuerDN() {
        return issuerDN;
    }

    /**
     * @param issuerDN the issuerDN to set
     */
    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    /**
     * @return the label attribute
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the policy attribute
     */
    public String getPolicy() {
        return policy;
    }

    /**
     * @param policy the policy to set
     */
    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * @return the privateKeyPresent attribute
     */
    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    /**
     * @param privateKeyPresent the privateKeyPresent to set
     */
    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    /**
     * @return the providerId attribute
     */
    public String getProviderId() {
        return providerId;
    }

    /**
     * @param providerId the providerId to set
     */
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * @return the subjectDN attribute
     */
    public String getSubjectDN() {
        return subjectDN;
    }

    /**
     * @param subjectDN the subjectDN to set
     */
    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    /**
     * @return the verified attribute
     */
    public int getVerified() {
        return verified;
    }

    /**
     * @param verified the verified to set
     */
    public void setVerified(int verified) {
        this.verified = verified;
    }

    /**
     * @return the authority attribute
     */
    public boolean isAuthority()
    {
        return authority;
    }

    /**
     * Returns the identifier of the first entry in the certificate-policies extension, or null.
     * Null is returned when the extension is absent, is not parsed as CertificatePolicies, has no
     * entries, or fails to initialise.
     */
    @XmlTransient
    public String getPolicyOid() {
        String policyId = null;
        try {
            V3Extension policyExtension =
                    certificate.getExtension(CertificatePolicies.oid);

            if (policyExtension instanceof CertificatePolicies) {
                CertificatePolicies policies = (CertificatePolicies) policyExtension;
                // Only index 0 is read. Any further policies are ignored.
                if (policies.getPolicyInformation().length > 0) {
                    PolicyInformation policyInformation =
                            policies.getPolicyInformation()[0];
                    policyId = policyInformation.getPolicyIdentifier().getName();
                }
            }
        } catch (X509ExtensionInitException ex) {
            logger.error("getPolicyOid", ex);
        }

        return policyId;
    }

    /**
     * Two models are equal when both the provider and the certificate are equal. Labels,
     * identifiers and status flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateModel other = (CertificateModel) obj;
        if (!Objects.equals(this.providerId, other.providerId)) {
            return false;
        }
        if (!Objects.equals(this.certificate, other.certificate)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal models hash alike. With both fields null
        // the result is 47 * (47 * 5) = 11045.
        int hash = 5;
        hash = 47 * hash + (this.providerId != null ? this.providerId.hashCode() : 0);
        hash = 47 * hash + (this.certificate != null ? this.certificate.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();

        // Shows the common name with the organization in parentheses, or only the organization
        // when there is no common name. CN "Ion", O "X" and policy "1.2.3" give "Ion (X) (1.2.3)".
        Name n = (Name) certificate.getSubjectDN();
        String name = n.getRDN(ObjectID.commonName);
        if ((name != null) && !name.isEmpty()) {
            name += " (" + n.getRDN(ObjectID.organization) + ")";
        } else {
            name = n.getRDN(ObjectID.organization);
        }

        resultBuilder.append(name);

        // The policy suffix is appended only when a policy is held.
        if (getPolicy() != null) {
            resultBuilder.append(" (").append(getPolicy()).append(")");
        }

        return resultBuilder.toString();
    }

    /**
     * @return the trusted attribute
     */
    public boolean isTrusted() {
        return trusted;
    }

    /**
     * @param trusted the trusted to set
     */
    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    /**
     * @return the certificateName attribute
     */
    public String getCertificateName() {
        return certificateName;
    }

    /**
     * @param certificateName the certificateName to set
     */
    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }
}
