package md.cts.moldsign.transferobjects.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.List;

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

    private static java.security.cert.X509Certificate withPolicy(String dn, String policy) throws Exception {
        KeyPair keys = TestPki.rsa();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(128),
                new Date(0), new Date(System.currentTimeMillis() + TestPki.DAY), new X500Name(dn), keys.getPublic());
        if (policy != null) {
            b.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    public void detailsNamePolicyAndCopy() throws Exception {
        CertificateModel model = new CertificateModel(withPolicy("CN=Alpha,O=Beta", "1.2.3.4"));
        assertEquals("1.2.3.4", model.getPolicyOid());
        assertEquals("1.2.3.4", model.getPolicy());
        assertEquals("Alpha (Beta) (1.2.3.4)", model.toString());
        assertFalse(model.isAuthority());
        List<CertificateDetailsModel> details = model.getCertificateDetails();
        assertEquals(3, details.size());
        assertEquals("V3", details.get(0).getValue());
        assertEquals("0080", details.get(1).getValue());

        CertificateModel back = new CertificateModel();
        back.setCertificateBase64(model.getCertificateBase64());
        assertEquals(model, back);
        assertTrue(back.getSubjectDN().contains("CN=Alpha"));
    }

    @Test
    public void organisationAloneWithoutPolicy() throws Exception {
        CertificateModel model = new CertificateModel(withPolicy("O=Beta", null));
        assertNull(model.getPolicyOid());
        assertEquals("Beta", model.toString());
    }
}
