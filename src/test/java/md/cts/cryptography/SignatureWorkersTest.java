/*
 * Signs DATA through SignatureWorker with the first certificate of TrustFixture.my and checks the
 * result three ways: the returned certificate, SignatureVerifierWorker over original and changed
 * data, and a plain SHA256withRSA check with the JDK. assertSignature is static and
 * package-visible so other tests can reuse it.
 */
package md.cts.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.providers.workers.SignatureVerifierWorker;
import md.cts.pkcs11.providers.workers.SignatureWorker;
import md.cts.pkcs11.providers.workers.results.SignatureResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureWorkersTest {

    /**
     * "data to sign " is 13 bytes, repeated 40 times: 520 bytes of ASCII.
     */
    static final byte[] DATA = "data to sign ".repeat(40).getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void setUp() throws Exception {
        TrustFixture.setUp();
    }

    @Test
    public void storeKeySignsAndTheVerifierChecksTheData() throws Exception {
        // next() throws if the store lists no certificate; the next assertions expect this first
        // one to be the fixture user's.
        CertificateModel signer = TrustFixture.my.getCertificates(true).iterator().next();
        SignatureResult result = new SignatureWorker(TrustFixture.my, new ByteArrayInputStream(DATA), signer, null).call();
        assertEquals(TrustFixture.user.cert, result.getCertificate());
        assertSignature(TrustFixture.my, TrustFixture.full(TrustFixture.user.cert), result.getSignature());
        // An independent JDK check shows the worker's output is a plain SHA256withRSA signature
        // over DATA.
        Signature sha256 = Signature.getInstance("SHA256withRSA");
        sha256.initVerify(TrustFixture.user.cert);
        sha256.update(DATA);
        assertTrue(sha256.verify(result.getSignature()));
    }

    /** The signature verifies over DATA and not over changed data. */
    static void assertSignature(SecurityOperationProvider provider, CertificateFull cert, byte[] signature) throws Exception {
        assertTrue(new SignatureVerifierWorker(provider, new ByteArrayInputStream(DATA), cert, new ByteArrayWrapper(signature)).call().isValid());
        byte[] changed = DATA.clone();
        // Flips the lowest bit of the first byte, turning 'd' (0x64) into 'e' (0x65); this
        // one-byte change must make verification fail.
        changed[0] ^= 1;
        assertFalse(new SignatureVerifierWorker(provider, new ByteArrayInputStream(changed), cert, new ByteArrayWrapper(signature)).call().isValid());
    }
}
