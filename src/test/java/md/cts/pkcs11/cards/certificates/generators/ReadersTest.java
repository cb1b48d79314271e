/*
 * Tests the certificate readers and the request generator. Each test builds keys and certificates
 * with TestPki and writes them out as a PKCS#12 file, a DER certificate or a PKCS#7 bundle, or has
 * SigningRequest write a PEM PKCS#10 request. It then compares what is read back byte for byte
 * with the encodings it started from. The request is parsed back with Bouncy Castle and its
 * signature is verified against the public key it carries.
 */
package md.cts.pkcs11.cards.certificates.generators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import md.cts.pkcs11.cards.exceptions.InvalidCertificatePasswordException;
import md.cts.testutil.TestPki;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pkcs12KeyCertificateAndChain() throws Exception {
        TestPki.Entity ca = TestPki.ca("CN=Root");
        TestPki.Entity user = TestPki.user("CN=User,O=Firm", ca);
        // The file holds the user's key and certificate under alias "u", with the root certificate
        // as the only further chain entry.
        File p12 = TestPki.p12(tmp.newFile("u.p12"), "u", "pass".toCharArray(), user, ca.cert);
        PKCS12Reader reader = new PKCS12Reader(p12.getPath(), "pass".toCharArray());
        assertArrayEquals(user.keys.getPrivate().getEncoded(), reader.getPrivateKey().getEncoded());
        assertArrayEquals(user.cert.getEncoded(), reader.getCertificate().getEncoded());
        assertEquals("User", reader.getCertificateName().getRDN(ObjectID.commonName));
        // For this user certificate getKeyUsage yields 1 | 2 | 4 | 8, the value 15.
        assertEquals(1 | 2 | 4 | 8, reader.getKeyUsage().get());
        // The chain leaves out the certificate itself, so only the root remains.
        assertEquals(1, reader.getChain().size());
        assertArrayEquals(ca.cert.getEncoded(), reader.getChain().get(0).getCertificate().getEncoded());
        // The reader's object id matches the one CertificateOnly derives from the same
        // certificate.
        assertArrayEquals(new CertificateOnly(reader.getCertificate()).getObjectId(), reader.getObjectId());
        try {
            // A wrong password already fails in the constructor.
            new PKCS12Reader(p12.getPath(), "wrong".toCharArray());
            fail();
        } catch (InvalidCertificatePasswordException expected) {
        }
    }

    @Test
    public void derCertificateAndPkcs7BundleUserFirst() throws Exception {
        TestPki.Entity ca = TestPki.ca("CN=Root");
        // An intermediate CA between root and user, valid over the root's own period.
        TestPki.Entity sub = TestPki.issue("CN=Sub", ca, true, 0, null, null,
                ca.cert.getNotBefore(), ca.cert.getNotAfter());
        TestPki.Entity user = TestPki.user("CN=User", sub);
        File der = tmp.newFile("u.cer");
        // A bare DER certificate gives that certificate, no private key and an empty chain.
        Files.write(der.toPath(), user.cert.getEncoded());
        PKCS7Reader single = new PKCS7Reader(der.getPath());
        assertArrayEquals(user.cert.getEncoded(), single.getCertificate().getEncoded());
        assertNull(single.getPrivateKey());
        assertTrue(single.getChain().isEmpty());

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Certificates go in as root, user, intermediate, out of chain order; the reader still
        // picks the user as its certificate and orders the chain intermediate first, then root.
        gen.addCertificates(new JcaCertStore(Arrays.asList(ca.cert, user.cert, sub.cert)));
        File p7b = tmp.newFile("chain.p7b");
        // Signed data with empty content and no signer, used only as a bag of certificates.
        Files.write(p7b.toPath(), gen.generate(new CMSProcessableByteArray(new byte[0])).getEncoded());
        PKCS7Reader bundle = new PKCS7Reader(p7b.getPath());
        assertArrayEquals(user.cert.getEncoded(), bundle.getCertificate().getEncoded());
        assertEquals(2, bundle.getChain().size());
        assertArrayEquals(sub.cert.getEncoded(), bundle.getChain().get(0).getCertificate().getEncoded());
        assertArrayEquals(ca.cert.getEncoded(), bundle.getChain().get(1).getCertificate().getEncoded());
    }

    @Test
    public void signingRequestWritesVerifiablePkcs10() throws Exception {
        SigningRequest request = new SigningRequest();
        request.setName(new Name(new X500Principal("CN=Requester").getEncoded()));
        File csr = new File(tmp.getRoot(), "req.csr");
        request.saveCSRFile(csr);
        PKCS10CertificationRequest parsed;
        try (PEMParser pem = new PEMParser(new FileReader(csr))) {
            parsed = (PKCS10CertificationRequest) pem.readObject();
        }
        // Verifying with the request's own public key shows it was signed with the matching
        // private key.
        assertTrue(parsed.isSignatureValid(new JcaContentVerifierProviderBuilder().build(parsed.getSubjectPublicKeyInfo())));
        assertEquals("CN=Requester", parsed.getSubject().toString());
        assertArrayEquals(request.getPublicKey().getEncoded(), parsed.getSubjectPublicKeyInfo().getEncoded());
        // The first value of the PKCS#9 extension-request attribute holds the requested
        // extensions.
        Extensions ext = Extensions.getInstance(parsed.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0]
                .getAttrValues().getObjectAt(0));
        // The requested subject key identifier equals the request's object id.
        assertArrayEquals(request.getObjectId(),
                SubjectKeyIdentifier.fromExtensions(ext).getKeyIdentifier());
        assertTrue(ext.getExtension(Extension.subjectKeyIdentifier) != null);
    }
}
