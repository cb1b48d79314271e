/*
 * Checks the display text that CertificateModel builds from a certificate. It is "CN (O)" when
 * both name parts exist, or the organisation alone when there is no CN. When the certificate has a
 * policies extension, the policy identifier follows in parentheses. Certificates come from a small
 * self-signed builder with an optional policy.
 */
package md.cts.moldsign.transferobjects.models;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import md.cts.testutil.TestPki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertificateModelTest {

    /**
     * Issuer and subject are the same name, and the certificate is signed with its own RSA key. It
     * is valid from the epoch until a day from now, with serial 128. A null policy adds no
     * policies extension at all.
     */
    private static java.security.cert.X509Certificate withPolicy(String dn, String policy) throws Exception {
        KeyPair keys = TestPki.rsa();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(128),
                new Date(0), new Date(System.currentTimeMillis() + TestPki.DAY), new X500Name(dn), keys.getPublic());
        if (policy != null) {
            // A non-critical extension holding one PolicyInformation with the given OID.
            b.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** "CN (O)" or O alone, then the policy. */
    @Test
    public void nameOrganisationAndPolicy() throws Exception {
        assertEquals("Alpha (Beta) (1.2.3.4)", new CertificateModel(withPolicy("CN=Alpha,O=Beta", "1.2.3.4")).toString());
        // With no CN and no policy, the text is just "Beta", with no parentheses.
        assertEquals("Beta", new CertificateModel(withPolicy("O=Beta", null)).toString());
    }
}
