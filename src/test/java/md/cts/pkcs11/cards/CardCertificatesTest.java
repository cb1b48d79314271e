/*
 * Tests certificate and key storage on a software card kept as files in a temporary folder, using
 * the classes the program itself uses. CertificateCardImporter writes PKCS#12 entries, DER
 * certificates or the key of a signing request; CardObjectManipulation lists and deletes them; and
 * CertificateFull saves a certificate to disk. Each test gets a new folder, a new CA and a new
 * user, with TestStores.card preparing the card before SoftCardTest.reader opens it. Listing
 * depends on login state, so refreshCertificates is called after each change or login before
 * entries are read again.
 */
package md.cts.pkcs11.cards;

import static md.cts.pkcs11.cards.SoftCardTest.PIN;
import static md.cts.pkcs11.cards.SoftCardTest.reader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.certificates.generators.SigningRequest;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.providers.pin_providers.EmptyPinProvider;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Certificates and keys on the soft card: import, listing, saving, deleting.
 */
public class CardCertificatesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private TestPki.Entity ca;
    private TestPki.Entity user;

    /**
     * Runs before each test, so every test starts with its own empty card folder and a freshly
     * issued user certificate under a new CA.
     */
    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder();
        TestStores.card(dir, "certs");
        ca = TestPki.ca("CN=Card Test CA");
        user = TestPki.user("CN=Card User", ca);
    }

    /**
     * Matches by comparing DER encodings; entries without a certificate, such as a bare key, are
     * skipped, and null means no entry holds this certificate.
     */
    private static CertificateFull entry(CardObjectManipulation com, X509Certificate cert) throws Exception {
        for (CertificateFull cf : com.getPKCS11Certificates()) {
            if (cf.getCert() != null && Arrays.equals(cf.getCert().getEncoded(), cert.getEncoded())) {
                return cf;
            }
        }
        return null;
    }

    /** Logs the card in as the program does, through its LoginManager; the login lasts while its session does. */
    private static void login(CardReader reader) {
        // Logs in on the reader's token manager with the test PIN; tests end this login by
        // clearing the session pool.
        new PKCS11PinProvider(PIN, new EmptyPinProvider(), "login").loginUser(reader.getProvider().getTokenManager(), null, null);
    }

    private CardObjectManipulation importP12(CardReader reader) throws Exception {
        // The PKCS#12 file holds the user key, the user certificate and the CA certificate under
        // alias "user" with password "secret".
        File p12 = TestPki.p12(tmp.newFile("user.p12"), "user", "secret".toCharArray(), user, ca.cert);
        CardObjectManipulation com = CardObjectManipulation.getInstance(reader);
        com.refreshCertificates();
        // The final true is used for PKCS#12 imports here, and false for the DER and request
        // imports below; a successful store returns true.
        assertTrue(new CertificateCardImporter(reader.getCard())
                .storeCertificateData(new PKCS12Reader(p12.getPath(), "secret".toCharArray()), PIN, true));
        return com;
    }

    @Test
    public void pkcs12IsStoredWithKeyAndChainAndKeptInTheCardFile() throws Exception {
        CardReader reader = reader(dir.getPath());
        Card card = reader.getCard();
        // Free private memory is read before the import, so a lower figure afterwards shows the
        // key went into private storage.
        long free = card.getFreePrivateMemory();
        CardObjectManipulation com = importP12(reader);
        card.refreshCard();
        assertTrue(card.getFreePrivateMemory() < free);

        // without a login the private key stays hidden
        com.refreshCertificates();
        // Two entries are visible without a login: the user certificate and the CA certificate
        // from the chain.
        assertEquals(2, com.getCertificates(false).size());
        assertFalse(entry(com, user.cert).isPriveteKeyPresent());
        assertNotNull(entry(com, ca.cert));

        login(reader);
        com.refreshCertificates();
        CertificateFull stored = entry(com, user.cert);
        assertTrue(stored.isPriveteKeyPresent());
        assertEquals("Card User", stored.getName());
        // the key's rights follow the certificate's key usage, which has no key agreement
        assertEquals(Boolean.TRUE, stored.getPrivateKeyObject().getSign().getBooleanValue());
        assertEquals(Boolean.FALSE, stored.getPrivateKeyObject().getDerive().getBooleanValue());

        // the card key signs through the provider (under the certificate's label)
        PrivateKey key = new PKCS11SecurityProvider(reader).getPrivateKey(stored.getLabel());
        // The reader's own provider supplies "ExternalSHA256WithRSA" to sign with the card key.
        // The standard SHA256withRSA verifier then checks the result against the user certificate,
        // so a pass shows the card key pairs with that certificate.
        Signature signer = Signature.getInstance("ExternalSHA256WithRSA", reader.getProvider());
        signer.initSign(key);
        signer.update("data".getBytes());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(user.cert);
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signer.sign()));

        // a second import of the same entry adds nothing
        long freePublic = card.getFreePublicMemory();
        free = card.getFreePrivateMemory();
        assertTrue(new CertificateCardImporter(card).storeCertificateData(
                new PKCS12Reader(new File(tmp.getRoot(), "user.p12").getPath(), "secret".toCharArray()), PIN, true));
        card.refreshCard();
        assertEquals(free, card.getFreePrivateMemory());
        assertEquals(freePublic, card.getFreePublicMemory());
        // Clearing the session pool drops the earlier login, which the next step needs.
        reader.getProvider().getTokenManager().clearSessionPool(true);

        // logged out again, the card key logs in through the provider's LoginManager when used
        reader.getProvider().setLoginManager(new PKCS11PinProvider(null, new SingleTimePinProvider("1234"), "login-test"));
        signer.initSign(key);
        assertArrayEquals(PIN, PinDistributor.get().getPinForSesssion("login-test"));
        reader.getProvider().getTokenManager().clearSessionPool(true);

        // another module over the same folder reads the card file afresh, as a new run would
        CardReader again = reader(dir.getPath() + File.separator + ".");
        CardObjectManipulation com2 = CardObjectManipulation.getInstance(again);
        login(again);
        com2.refreshCertificates();
        assertTrue(entry(com2, user.cert).isPriveteKeyPresent());
        // The key's id must equal the one seen through the first reader, so ids come from the card
        // file and are not assigned anew on each load.
        assertArrayEquals(stored.getId(), entry(com2, user.cert).getId());
    }

    @Test
    public void derCertificateAndRequestKeyAreStored() throws Exception {
        CardReader reader = reader(dir.getPath());
        CardObjectManipulation com = CardObjectManipulation.getInstance(reader);
        com.refreshCertificates();
        File der = tmp.newFile("user.cer");
        Files.write(der.toPath(), user.cert.getEncoded());
        CertificateCardImporter importer = new CertificateCardImporter(reader.getCard());
        // A DER file read through PKCS7Reader stores the certificate alone, which is why it still
        // has no private key after the login below.
        assertTrue(importer.storeCertificateData(new PKCS7Reader(der.getPath()), PIN, false));

        SigningRequest request = new SigningRequest();
        // The subject is passed as X500Principal's DER encoding, wrapped in the iaik Name type.
        request.setName(new Name(new X500Principal("CN=Requested Key").getEncoded()));
        request.saveCSRFile(tmp.newFile("req.csr"));
        // Importing the request stores its key. After login, that key is found by the request's
        // object id, and its entry has no certificate.
        assertTrue(importer.storeCertificateData(request, PIN, false));

        login(reader);
        com.refreshCertificates();
        assertFalse(entry(com, user.cert).isPriveteKeyPresent());
        CertificateFull key = com.getCerts().get(new ByteArrayWrapper(request.getObjectId()));
        assertNull(key.getCert());
        // The card key's modulus must match the request public key's modulus as unsigned bytes,
        // showing the stored key belongs to the request's pair.
        assertArrayEquals(Util.unsignedBigIntergerToByteArray(((RSAPublicKey) request.getPublicKey()).getModulus()),
                ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) key.getPrivateKeyObject()).getModulus().getByteArrayValue());
    }

    @Test
    public void savedPemAndDerParseBackToTheCertificate() throws Exception {
        CardReader reader = reader(dir.getPath());
        CardObjectManipulation com = importP12(reader);
        com.refreshCertificates();
        CertificateFull stored = entry(com, user.cert);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String name : new String[]{"c.pem", "c.der"}) {
            File f = new File(tmp.getRoot(), name);
            // Both files must parse back to a certificate equal to the user's; only c.pem is then
            // checked for the PEM header.
            assertTrue(stored.save(f.getPath()));
            try (InputStream in = new FileInputStream(f)) {
                assertEquals(user.cert, cf.generateCertificate(in));
            }
        }
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "c.pem").toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void deleteRemovesEntriesAndUncertifiedKeysOnly() throws Exception {
        CardReader reader = reader(dir.getPath());
        CardObjectManipulation com = importP12(reader);
        SigningRequest request = new SigningRequest();
        request.setName(new Name(new X500Principal("CN=Loose Key").getEncoded()));
        request.saveCSRFile(tmp.newFile("req.csr"));
        new CertificateCardImporter(reader.getCard()).storeCertificateData(request, PIN, false);

        login(reader);
        com.refreshCertificates();
        // Three entries after login: the user certificate with its key, the CA certificate, and
        // the request's key with no certificate.
        assertEquals(3, com.getCerts().size());
        try {
            // A wrong PIN must raise InvalidPinException, and the CA entry survives, as the
            // asserts below show.
            com.deleteCertificate("0000".toCharArray(), entry(com, ca.cert), false);
            fail("wrong PIN accepted");
        } catch (InvalidPinException expected) {
        }
        // Only the key without a certificate is removed, so the count drops to 2 and the user key
        // stays present.
        com.deleteUncertifiedKeys(PIN);
        com.refreshCertificates();
        assertEquals(2, com.getCerts().size());
        assertNull(com.getCerts().get(new ByteArrayWrapper(request.getObjectId())));
        assertTrue(entry(com, user.cert).isPriveteKeyPresent());

        // Deleting the user entry removes it alone, leaving the CA certificate as the last entry.
        com.deleteCertificate(PIN, entry(com, user.cert), false);
        com.refreshCertificates();
        assertEquals(1, com.getCerts().size());
        assertNull(entry(com, user.cert));
        assertNotNull(entry(com, ca.cert));
    }
}
