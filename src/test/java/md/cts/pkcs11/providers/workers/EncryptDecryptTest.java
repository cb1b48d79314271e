/*
 * Round-trips a fixed 5000-byte file through the CMS workers. It covers password encryption under
 * each algorithm name, certificate encryption to a key in a Windows certificate store built once
 * for the class by TestStores, and certificate encryption to a key imported onto a file-backed
 * card. Where Bouncy Castle can read the output, it decrypts the output on its own, showing the
 * files are plain CMS. Failures are checked by message key through assertFails, which also
 * requires that neither the target nor any ".decrypting" file is left behind.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardSelector;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEncryptedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptDecryptTest {

    /**
     * Algorithm names as the workers take them; the AES ones are left out of the Bouncy Castle
     * cross-check in the password test.
     */
    private static final String[] ALGORITHMS = {"3_KeyTripleDES_CBC", "DES_CBC", "RC2_CBC", "128bit_AES", "192bit_AES", "256bit_AES"};
    private static final char[] STORE_PW = TestStores.PASSWORD;
    private static TestPki.Entity root;
    private static TestPki.Entity alice;
    private static TestPki.Entity bob;
    private static TestPki.Entity signOnly;
    /**
     * Static and filled once in setUpStore, so all tests share this store and its three key
     * entries.
     */
    private static MSCSPSecurityProvider store;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The default software provider; it does every encryption here and the password decryption.
     */
    private final SecurityOperationProvider software = SecurityOperationsProviderManager.getDefault();

    /** A Windows-store stand-in with key entries alice, bob and signonly under a trusted root. */
    @BeforeClass
    public static void setUpStore() throws Exception {
        root = TestPki.ca("CN=Crypt Root");
        alice = TestPki.user("CN=Alice", root);
        bob = TestPki.user("CN=Bob", root);
        long now = System.currentTimeMillis();
        signOnly = TestPki.issue("CN=Sign Only", root, false, KeyUsage.digitalSignature, null, null,
                new Date(now - TestPki.DAY), new Date(now + TestPki.DAY));
        KeyStore ks = TestStores.personalStore();
        ks.setKeyEntry("alice", alice.keys.getPrivate(), STORE_PW, new X509Certificate[]{alice.cert, root.cert});
        ks.setKeyEntry("bob", bob.keys.getPrivate(), STORE_PW, new X509Certificate[]{bob.cert, root.cert});
        ks.setKeyEntry("signonly", signOnly.keys.getPrivate(), STORE_PW, new X509Certificate[]{signOnly.cert, root.cert});
        store = TestStores.windowsStore(Files.createTempDirectory("crypt").toFile(), ks, root.cert);
    }

    private File plainFile() throws Exception {
        File plain = tmp.newFile();
        // The seeded Random gives the same bytes on every call. 5000 is a whole number of 8-byte
        // DES blocks but not of 16-byte AES blocks, so the padding is both a full extra block and
        // a partial one.
        byte[] data = new byte[5000];
        new java.util.Random(7).nextBytes(data);
        Files.write(plain.toPath(), data);
        return plain;
    }

    /**
     * Linear search of the store's certificates by label, which is the keystore alias; a label
     * that is not found fails the test with AssertionError.
     */
    private static CertificateModel model(String label) {
        for (CertificateModel m : store.getCertificates(true)) {
            if (label.equals(m.getLabel())) {
                return m;
            }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * A worker that succeeds reaches fail, whose AssertionError is not caught here. A failing
     * worker must carry the given key and leave neither the target nor a file starting with
     * ".decrypting" in the target's folder.
     */
    private static void assertFails(String key, File target, Worker worker) throws Exception {
        try {
            worker.run();
            fail("expected " + key);
        } catch (OperationFailedException ex) {
            assertEquals(key, ex.getMessage());
        }
        assertFalse(target.exists());
        assertEquals(0, target.getParentFile().list((d, n) -> n.startsWith(".decrypting")).length);
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so worker calls fit in a lambda.
     */
    private interface Worker {
        void run() throws Exception;
    }

    @Test
    public void passwordRoundTripForEachAlgorithm() throws Exception {
        File plain = plainFile();
        for (String algorithm : ALGORITHMS) {
            File enc = new File(tmp.getRoot(), algorithm + ".enc");
            File dec = new File(tmp.getRoot(), algorithm + ".dec");
            new EncryptCMSSymmetricWorker(software, plain.getPath(), enc.getPath(), algorithm, "secret".toCharArray()).call();
            // The decrypt result names the output path it wrote.
            assertEquals(dec.getPath(), new DecryptCMSSymmetricWorker(software, enc.getPath(), dec.getPath(), "secret".toCharArray()).call().getFile());
            assertArrayEquals(algorithm, Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));
            if (!algorithm.contains("AES")) {
                // Bouncy Castle reads and decrypts the PBE output as CMS EncryptedData.
                CMSEncryptedData cms = new CMSEncryptedData(ContentInfo.getInstance(Files.readAllBytes(enc.toPath())));
                byte[] content = cms.getContent(new JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider(new BouncyCastleProvider()).build("secret".toCharArray()));
                assertArrayEquals(algorithm, Files.readAllBytes(plain.toPath()), content);
            }
        }
    }

    @Test
    public void wrongPasswordFailsWithoutOutput() throws Exception {
        File plain = plainFile();
        File dec = new File(tmp.getRoot(), "out.dec");
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "256bit_AES"}) {
            File enc = new File(tmp.getRoot(), algorithm + ".enc");
            // Neither format carries a MAC: a wrong key is seen by the padding check alone, which a
            // random last block passes about once in 256; a fresh salt then gives another key.
            for (int attempt = 0; ; attempt++) {
                new EncryptCMSSymmetricWorker(software, plain.getPath(), enc.getPath(), algorithm, "secret".toCharArray()).call();
                try {
                    new DecryptCMSSymmetricWorker(software, enc.getPath(), dec.getPath(), "wrong".toCharArray()).call();
                } catch (OperationFailedException ex) {
                    assertEquals("exception.decryption.wrong_password", ex.getMessage());
                    break;
                }
                assertFalse(Arrays.equals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath())));
                // After a chance pass of the padding check, the output must differ from the plain
                // file and is deleted. attempt < 3 allows three retries, so only four passes in a
                // row, at odds near 1 in 256 to the fourth power, fail the test.
                assertTrue(dec.delete() && attempt < 3);
            }
            // A wrong-password failure leaves no output file.
            assertFalse(dec.exists());
        }
        // A file that is not CMS at all is reported as not encrypted.
        assertFails("exception.decryption.not_encrypted", dec,
                () -> new DecryptCMSSymmetricWorker(software, plain.getPath(), dec.getPath(), "secret".toCharArray()).call());
    }

    @Test
    public void certificateRoundTripWithStoreKey() throws Exception {
        File plain = plainFile();
        File enc = new File(tmp.getRoot(), "cert.enc");
        File dec = new File(tmp.getRoot(), "cert.dec");
        new EncryptCMSAsymmetricWorker(software, plain.getPath(), enc.getPath(), model("alice")).call();
        // Bouncy Castle finds Alice as a key-transport recipient and decrypts with her private
        // key, apart from the workers.
        CMSEnvelopedData cms = new CMSEnvelopedData(Files.readAllBytes(enc.toPath()));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), cms.getRecipientInfos().get(new JceKeyTransRecipientId(alice.cert))
                .getContent(new JceKeyTransEnvelopedRecipient(alice.keys.getPrivate())));
        // The decrypting provider is the one holding Alice's key, found by the model's provider
        // id; a store key needs no PIN, hence the null.
        SecurityOperationProvider sp = SecurityOperationsProviderManager.getProvider(model("alice").getProviderId());
        new DecryptCMSAsymmetricWorker(sp, enc.getPath(), dec.getPath(), model("alice"), null).call();
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));

        File other = new File(tmp.getRoot(), "other.dec");
        // Bob's certificate is not a recipient of this file, so decryption fails as wrong_key and
        // writes no output.
        assertFails("exception.decryption.wrong_key", other,
                () -> new DecryptCMSAsymmetricWorker(sp, enc.getPath(), other.getPath(), model("bob"), null).call());
    }

    @Test
    public void refusesCertificateNotValidForEncryption() throws Exception {
        File enc = new File(tmp.getRoot(), "refused.enc");
        // The sign-only certificate carries only digitalSignature key usage, so encryption is
        // refused and no output file appears.
        assertFails("exception.certificate.key_usage", enc,
                () -> new EncryptCMSAsymmetricWorker(software, plainFile().getPath(), enc.getPath(), model("signonly")).call());
    }

    @Test
    public void certificateRoundTripWithCardKey() throws Exception {
        File dir = tmp.newFolder();
        TestStores.card(dir, "crypt");
        CardReader reader = new CardSelector(dir.getPath()).getAllReaders().iterator().next();
        assertTrue(reader.checkCardPresent());
        TestPki.Entity carol = TestPki.user("CN=Carol", root);
        File p12 = TestPki.p12(tmp.newFile("carol.p12"), "carol", STORE_PW, carol, root.cert);
        // Imports Carol's key and certificate from the PKCS#12 file onto the card with PIN "1234";
        // the importer reports success as true.
        assertTrue(new CertificateCardImporter(reader.getCard()).storeCertificateData(new PKCS12Reader(p12.getPath(), STORE_PW), "1234".toCharArray(), true));
        // Pooled sessions are cleared before the certificates are read back from the card.
        reader.getProvider().getTokenManager().clearSessionPool(true);
        CardObjectManipulation com = CardObjectManipulation.getInstance(reader);
        com.refreshCertificates();
        CertificateModel carolModel = null;
        // Carol's entry is picked by comparing certificate encodings.
        for (CertificateModel m : com.getCertificates(false)) {
            if (Arrays.equals(carol.cert.getEncoded(), m.getCertificate().getEncoded())) {
                carolModel = m;
            }
        }
        File plain = plainFile();
        File enc = new File(tmp.getRoot(), "card.enc");
        File dec = new File(tmp.getRoot(), "card.dec");
        // Encryption needs only Carol's certificate and runs in software; decryption goes through
        // a PKCS11SecurityProvider over the reader and logs in with the PIN.
        new EncryptCMSAsymmetricWorker(software, plain.getPath(), enc.getPath(), carolModel).call();
        PKCS11SecurityProvider cardProvider = new PKCS11SecurityProvider(reader);
        new DecryptCMSAsymmetricWorker(cardProvider, enc.getPath(), dec.getPath(), carolModel, "1234".toCharArray()).call();
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));
    }
}
