/*
 * Checks that a certificate put on a soft card shows up in the global certificate list with a
 * PKCS#11 provider once the card's directory is loaded as a driver, and that both disappear after
 * the card file is deleted. The card is written and filled through a CardSelector reader of its
 * own before CardReaderManager loads the same directory. The test then polls for the provider to
 * go away, and the driver is removed in finally.
 */
package md.cts.cryptography;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.CardSelector;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A soft card inserted and removed through CardReaderManager.
 */
public class CardTrustTest {

    /**
     * Protects the PKCS#12 file and is also given to the card import as its PIN.
     */
    private static final char[] PIN = "1234".toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void insertedCardIsKnownAndForgottenWhenRemoved() throws Exception {
        // Prepares the shared fixture whose root and intermediate certificates are read below.
        TrustFixture.setUp();
        File dir = tmp.newFolder();
        // Writes a soft card named "trust" into dir; the name must match the trust.card file
        // deleted later in the test.
        TestStores.card(dir, "trust");
        TestPki.Entity holder = TrustFixture.issue("CN=Card Holder", TrustFixture.inter, false,
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment, null);
        // The PKCS#12 file holds the holder key under alias "holder" with the chain holder,
        // intermediate, root.
        File p12 = TestPki.p12(tmp.newFile("holder.p12"), "holder", PIN, holder, TrustFixture.inter.cert, TrustFixture.root.cert);
        // the certificate is put on the card through a module of its own, as by an earlier run
        CardReader importReader = new CardSelector(dir.getPath() + File.separator + ".").getAllReaders().iterator().next();
        assertTrue(importReader.checkCardPresent());
        CardObjectManipulation.getInstance(importReader).refreshCertificates();
        assertTrue(new CertificateCardImporter(importReader.getCard()).storeCertificateData(new PKCS12Reader(p12.getPath(), PIN), PIN, true));

        CardReaderManager manager = CardReaderManager.getInstance();
        // From here the manager handles the card's directory, and the imported certificate is
        // expected to be listed by GlobalCertificateProvider.
        manager.loadDriver(dir.getPath());
        try {
            CertificateModel onCard = find(holder);
            assertNotNull(onCard);
            assertTrue(SecurityOperationsProviderManager.getProvider(onCard.getProviderId()) instanceof PKCS11SecurityProvider);

            assertTrue(new File(dir, "trust.card").delete());
            // Polls every 100 ms, at most 100 times (about 10 s), and stops early as soon as no
            // provider is registered for the card's id.
            for (int i = 0; i < 100 && SecurityOperationsProviderManager.getProvider(onCard.getProviderId()) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(SecurityOperationsProviderManager.getProvider(onCard.getProviderId()));
            assertNull(find(holder));
        } finally {
            // Runs even when an assertion fails, so the driver for this directory is not left
            // loaded for other tests.
            manager.removeDriver(dir.getPath());
        }
    }

    /**
     * Scans every certificate GlobalCertificateProvider lists and returns the first model whose
     * certificate equals the entity's, or null when none matches.
     */
    private static CertificateModel find(TestPki.Entity entity) {
        for (CertificateModel cm : GlobalCertificateProvider.get().getCertificates(true)) {
            if (entity.cert.equals(cm.getCertificate())) {
                return cm;
            }
        }
        return null;
    }
}
