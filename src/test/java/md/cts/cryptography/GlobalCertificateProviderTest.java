/*
 * Drives GlobalCertificateProvider.validateCertificate through the trust fixture: a good chain,
 * expiry at a later date, untrusted chains, revocation by the CRL at the certificate's
 * distribution point, a CRL that cannot be read or is signed by another CA, and key usage. Failing
 * cases go through expectFailure, which checks both the exception's message key and the
 * verification code left on the model. Passing cases expect VERIFICATION_OK, or
 * VERIFICATION_REVOKATION_NOT_AVAILABLE when no usable CRL is found, which shows that missing
 * revocation data does not throw.
 */
package md.cts.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testutil.TestPki;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalCertificateProviderTest {

    /**
     * Both bits set, so certificates issued with it qualify for signing and for encryption.
     */
    private static final int SIGN_AND_ENCRYPT = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;

    /**
     * Runs once for the class; each test then issues extra certificates under the fixture's
     * intermediate.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TrustFixture.setUp();
    }

    @Test
    public void goodCertificatePasses() throws Exception {
        CertificateModel cm = new CertificateModel(TrustFixture.user.cert);
        GlobalCertificateProvider.get().validateCertificate(cm, CertificateModel.VALID_FOR_SIGNING);
        assertEquals(CertificateModel.VERIFICATION_OK, cm.getVerified());
    }

    @Test
    public void expiredAtTheDate() {
        // Two years ahead (2 × 365 × TestPki.DAY ms); the test expects the fixture user
        // certificate to be expired by then, checked through the overload that takes a date.
        Date later = new Date(System.currentTimeMillis() + 2 * 365 * TestPki.DAY);
        expectFailure(new CertificateModel(TrustFixture.user.cert), later, CertificateModel.VALID_FOR_SIGNING,
                "exception.certificate.expired", CertificateModel.VERIFICATION_EXPIRED);
    }

    @Test
    public void untrustedChainFails() throws Exception {
        // Its chain ends at a newly made root that the fixture does not hold.
        TestPki.Entity other = TestPki.user("CN=Stranger", TestPki.ca("CN=Unknown Root"));
        expectFailure(new CertificateModel(other.cert), new Date(), CertificateModel.VALID_FOR_SIGNING,
                "exception.certificate.not_trusted", CertificateModel.VERIFICATION_NOT_TRUSTED);
        // issued by the store's own end-entity certificate, which is no CA
        TestPki.Entity underSigner = TrustFixture.issue("CN=Under Signer", TrustFixture.user, false, SIGN_AND_ENCRYPT, null);
        expectFailure(new CertificateModel(underSigner.cert), new Date(), CertificateModel.VALID_FOR_SIGNING,
                "exception.certificate.not_trusted", CertificateModel.VERIFICATION_NOT_TRUSTED);
    }

    @Test
    public void revokedByTheCrlOfItsDistributionPoint() throws Exception {
        // Both certificates name this file's URI as their CRL distribution point; the CRL is
        // written only after issuing because it must list the revoked certificate.
        File crlFile = TrustFixture.file("inter.crl");
        TestPki.Entity revoked = TrustFixture.issue("CN=Revoked", TrustFixture.inter, false, SIGN_AND_ENCRYPT, crlFile.toURI().toString());
        TestPki.Entity good = TrustFixture.issue("CN=Not Revoked", TrustFixture.inter, false, SIGN_AND_ENCRYPT, crlFile.toURI().toString());
        // The CRL is signed by the intermediate and lists only the first certificate.
        Files.write(crlFile.toPath(), TestPki.crl(TrustFixture.inter, revoked.cert).getEncoded());

        expectFailure(new CertificateModel(revoked.cert), new Date(), CertificateModel.VALID_FOR_SIGNING,
                "exception.certificate.revoked", CertificateModel.VERIFICATION_REVOKED);
        // Same CRL, but this certificate is not on it, so validation must pass.
        CertificateModel cm = new CertificateModel(good.cert);
        GlobalCertificateProvider.get().validateCertificate(cm, CertificateModel.VALID_FOR_SIGNING);
        assertEquals(CertificateModel.VERIFICATION_OK, cm.getVerified());
    }

    @Test
    public void unreadableCrlIsNotFatal() throws Exception {
        // The file is never written, so the CRL cannot be read; validation still returns, with the
        // revocation-not-available code rather than an exception.
        String missing = TrustFixture.file("missing.crl").toURI().toString();
        CertificateModel cm = new CertificateModel(TrustFixture.issue("CN=No CRL", TrustFixture.inter, false, SIGN_AND_ENCRYPT, missing).cert);
        GlobalCertificateProvider.get().validateCertificate(cm, CertificateModel.VALID_FOR_SIGNING);
        assertEquals(CertificateModel.VERIFICATION_REVOKATION_NOT_AVAILABLE, cm.getVerified());
    }

    @Test
    public void crlOfAnotherIssuerIsNotUsed() throws Exception {
        File crlFile = TrustFixture.file("forged.crl");
        TestPki.Entity cert = TrustFixture.issue("CN=Forged CRL", TrustFixture.inter, false, SIGN_AND_ENCRYPT, crlFile.toURI().toString());
        // Signed by a separately created CA rather than the fixture's intermediate, yet listing
        // this certificate; the result is revocation not available rather than revoked, so the
        // CRL's issuer is checked.
        Files.write(crlFile.toPath(), TestPki.crl(TestPki.ca("CN=Test Intermediate"), cert.cert).getEncoded());
        CertificateModel cm = new CertificateModel(cert.cert);
        GlobalCertificateProvider.get().validateCertificate(cm, CertificateModel.VALID_FOR_SIGNING);
        assertEquals(CertificateModel.VERIFICATION_REVOKATION_NOT_AVAILABLE, cm.getVerified());
    }

    @Test
    public void keyUsageMustAllowOneOfTheUses() throws Exception {
        // Only keyEncipherment: asking for signing alone fails with the key_usage key while the
        // code stays VERIFICATION_NOT_CHECKED.
        TestPki.Entity encryptOnly = TrustFixture.issue("CN=Encrypt Only", TrustFixture.inter, false, KeyUsage.keyEncipherment, null);
        expectFailure(new CertificateModel(encryptOnly.cert), new Date(), CertificateModel.VALID_FOR_SIGNING,
                "exception.certificate.key_usage", CertificateModel.VERIFICATION_NOT_CHECKED);
        CertificateModel cm = new CertificateModel(encryptOnly.cert);
        // With signing or encryption requested, the single keyEncipherment bit is enough, so one
        // allowed use suffices.
        GlobalCertificateProvider.get().validateCertificate(cm, CertificateModel.VALID_FOR_SIGNING | CertificateModel.VALID_FOR_ENCRYPTION);
        assertEquals(CertificateModel.VERIFICATION_OK, cm.getVerified());
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a validation that passes
     * fails the test; the message must equal the translation key.
     */
    private static void expectFailure(CertificateModel cm, Date date, int usage, String key, int code) {
        try {
            GlobalCertificateProvider.get().validateCertificate(cm, date, usage);
            fail("validation passed");
        } catch (OperationFailedException ex) {
            assertEquals(key, ex.getMessage());
            assertEquals(code, cm.getVerified());
        }
    }
}
