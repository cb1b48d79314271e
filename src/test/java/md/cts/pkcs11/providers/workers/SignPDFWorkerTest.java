/*
 * Signs a one-paragraph PDF through SignPDFWorker with SHA-256 and checks the output with
 * VerifyPDFWorker, iText's PdfReader and PdfFile. setUpStore builds, once per class, a Windows
 * certificate store through TestStores that trusts one root and holds a trusted signer and a
 * signer chaining elsewhere. All files live in the class-wide temporary folder, so each test
 * writes under its own names. Further tests sign with a time stamp from a local TSA, with a
 * visible widget and with a card key, and check refused cases by message key and by the files they
 * leave.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.moldsign.melvebex.PdfFile;
import md.cts.moldsign.melvebex.SigInfo;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardSelector;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.tsa.TimeStampServer;

/**
 * Signs PDFs with a certificate of the Windows-store stand-in and checks them with VerifyPDFWorker and
 * PdfFile; no preview dialog.
 */
public class SignPDFWorkerTest {

    /**
     * A class rule, because setUpStore writes the store and the source PDF into it before any test
     * runs.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final char[] PW = TestStores.PASSWORD;
    private static TestPki.Entity ca;
    private static CertificateModel signer;
    /**
     * Holds the certificate whose chain ends at a root the store is not told to trust, so signing
     * with it is refused.
     */
    private static CertificateModel untrusted;
    private static File pdf;

    @BeforeClass
    public static void setUpStore() throws Exception {
        ca = TestPki.ca("CN=PDF Test Root");
        TestPki.Entity user = TestPki.user("CN=PDF Signer,O=Test Org,SERIALNUMBER=42", ca);
        // Issued by a separate root; only ca.cert is passed to windowsStore below as trusted.
        TestPki.Entity stranger = TestPki.user("CN=Stranger", TestPki.ca("CN=Unknown Root"));
        KeyStore ks = TestStores.personalStore();
        ks.setKeyEntry("signer", user.keys.getPrivate(), PW, new Certificate[]{user.cert, ca.cert});
        ks.setKeyEntry("stranger", stranger.keys.getPrivate(), PW, new Certificate[]{stranger.cert});
        MSCSPSecurityProvider ms = TestStores.windowsStore(tmp.getRoot(), ks, ca.cert);
        // Models are matched by label, which comes from the keystore alias.
        for (CertificateModel m : ms.getCertificates(true)) {
            if ("signer".equals(m.getLabel())) {
                signer = m;
            } else if ("stranger".equals(m.getLabel())) {
                untrusted = m;
            }
        }
        pdf = makePdf("plain.pdf", false);
    }

    static File makePdf(String name, boolean ownerProtected) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Document doc = new Document();
        PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(f));
        // A null user password with an owner password: the file opens without a password but
        // permits only printing, which the worker refuses as read-only (see readOnlyPdfRefused).
        if (ownerProtected) {
            w.setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        doc.open();
        doc.add(new Paragraph("Contract text"));
        doc.close();
        return f;
    }

    static File sign(CertificateModel cert, File src, String dest, String format, boolean appearance, String pin)
            throws Exception {
        worker(cert, src, dest, format, appearance, pin).call();
        // The worker writes dest inside the temporary folder, and the returned File points there.
        return new File(tmp.getRoot(), dest);
    }

    /**
     * Returns the worker without running it, so a caller can read its session id after call; a
     * null pin is used for store keys.
     */
    static SignPDFWorker worker(CertificateModel cert, File src, String dest, String format, boolean appearance, String pin) {
        SignPdfInputModel in = new SignPdfInputModel();
        in.setOriginalFile(src.getPath());
        in.setSignedFile(new File(tmp.getRoot(), dest).getPath());
        in.setCertificate(cert);
        in.setAlgorithm("SHA-256");
        in.setFormat(format);
        in.setPin(pin);
        return new SignPDFWorker(tmp.getRoot().getPath(), in, false, appearance);
    }

    static boolean verify(File f) throws Exception {
        VerifyPdfInputModel in = new VerifyPdfInputModel();
        in.setSignedFile(f.getPath());
        // A broken signature surfaces as OperationFailedException rather than as false, as
        // bytesChangedAfterSigningFailVerification shows.
        return new VerifyPDFWorker(in).call().isValid();
    }

    /** Opens the file with PdfFile (which needs "BC" registered; VerifyPDFWorker removes it). */
    static PdfFile open(File f) throws Exception {
        // addProvider does nothing when a provider named "BC" is already installed, so calling it
        // before each open has no further effect.
        Security.addProvider(new BouncyCastleProvider());
        PdfFile p = new PdfFile();
        p.open(f.getPath());
        return p;
    }

    @Test
    public void padesSignatureVerifiesAndCoversTheFile() throws Exception {
        File signed = sign(signer, pdf, "pades.pdf", "PAdES", false, null);
        assertTrue(verify(signed));
        PdfFile p = open(signed);
        // The file has one signature, it is valid, and its person name is the signer's common
        // name.
        assertEquals(1, p.signList.size());
        SigInfo sig = p.signList.get(0);
        assertTrue(sig.isValid);
        assertEquals("PDF Signer", sig.personName);
        // The validation-data update written after signing adds no object outside the allowed ones.
        assertTrue(p.getLastSigWhole() || p.checkAux());
        p.close();
        // No intermediate files named after the output with "1.pdf" or "2.pdf" appended are left
        // beside it.
        assertFalse(new File(signed.getPath() + "1.pdf").exists());
        assertFalse(new File(signed.getPath() + "2.pdf").exists());
    }

    @Test
    public void bytesChangedAfterSigningFailVerification() throws Exception {
        File signed = sign(signer, pdf, "tampered.pdf", "PAdES", false, null);
        byte[] data = Files.readAllBytes(signed.toPath());
        data[10] ^= 0x01; // in the binary comment line after the header, inside the signed range
        Files.write(signed.toPath(), data);
        try {
            verify(signed);
            fail("a changed file passed");
        } catch (OperationFailedException ex) {
            // Tampering is reported with this message key rather than as a false result.
            assertEquals("exception.signatures.verification.invalid_signature", ex.getMessage());
        }
    }

    @Test
    public void padesTCarriesVerifiedTimeStamp() throws Exception {
        // A TSA certificate from the same root, limited to digitalSignature with the time-stamping
        // purpose, valid a day on either side of now.
        TestPki.Entity tsa = TestPki.issue("CN=PDF Test TSA", ca, false, KeyUsage.digitalSignature,
                KeyPurposeId.id_kp_timeStamping, null, new Date(System.currentTimeMillis() - TestPki.DAY),
                new Date(System.currentTimeMillis() + TestPki.DAY));
        File p12 = TestPki.p12(tmp.newFile("tsa.p12"), "tsa", PW, tsa, ca.cert);
        // Port 0 lets the system pick a free port, and getPort gives the one that was bound.
        TimeStampServer server = TimeStampServer.start(0, p12.getPath(), PW);
        try {
            // The signing worker takes the TSA address from the tsp.url system property; it is
            // cleared in finally so later tests sign without a time stamp.
            System.setProperty("tsp.url", "http://127.0.0.1:" + server.getPort() + "/tsa/");
            File signed = sign(signer, pdf, "pades-t.pdf", "PAdES-T", false, null);
            assertTrue(verify(signed));
            PdfFile p = open(signed);
            SigInfo sig = p.signList.get(0);
            TimeStampToken token = sig.pdfPk.getTimeStampToken();
            assertNotNull(token);
            assertTrue(sig.isTimestampValid);
            // Checks the token against the TSA certificate directly, apart from PdfFile's own
            // flag; validate throws if they do not match.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.cert));
            p.close();
        } finally {
            System.clearProperty("tsp.url");
            server.stop();
        }
    }

    @Test
    public void visibleAppearancePutsWidgetOnPage() throws Exception {
        File signed = sign(signer, pdf, "visible.pdf", "PAdES", true, null);
        assertTrue(verify(signed));
        PdfReader r = new PdfReader(signed.getPath());
        AcroFields af = r.getAcroFields();
        List<AcroFields.FieldPosition> pos = af.getFieldPositions(af.getSignatureNames().get(0));
        // The widget sits on page 1 and measures 196 by 56 units, within 0.01.
        assertEquals(1, pos.get(0).page);
        assertEquals(196f, pos.get(0).position.getWidth(), 0.01f);
        assertEquals(56f, pos.get(0).position.getHeight(), 0.01f);
        r.close();
    }

    /**
     * Each signature logs the card in again through the worker's PIN provider. The worker builds its
     * PIN dialog even when the PIN is given, so this needs a screen (e.g. xvfb-run).
     */
    @Test
    public void cardKeyLogsInForEachSignature() throws Exception {
        // Skips the test, rather than failing it, on a headless machine.
        Assume.assumeFalse("needs a display for the PIN dialog", GraphicsEnvironment.isHeadless());
        File dir = tmp.newFolder("cards");
        TestStores.card(dir, "pdf");
        CardReader reader = new CardSelector(dir.getPath()).getAllReaders().iterator().next();
        assertTrue(reader.checkCardPresent());
        TestPki.Entity holder = TestPki.user("CN=Card Holder", ca);
        File p12 = TestPki.p12(tmp.newFile("card-user.p12"), "holder", PW, holder, ca.cert);
        assertTrue(new CertificateCardImporter(reader.getCard())
                .storeCertificateData(new PKCS12Reader(p12.getPath(), PW), "1234".toCharArray(), false));
        // as when the card is inserted: its provider and its certificates become known
        GlobalCertificateProvider.get().onCardAction(new CardReaderEvent(reader, CardReaderEvent.Action.INSERTED));
        try {
            CertificateModel onCard = null;
            for (CertificateModel m : GlobalCertificateProvider.get().getCertificates(false)) {
                if (reader.getId().equals(m.getProviderId())
                        && Arrays.equals(m.getCertificate().getEncoded(), holder.cert.getEncoded())) {
                    onCard = m;
                }
            }
            assertNotNull(onCard);
            // Cleared so that no logged-in session remains and the worker must log in by itself.
            reader.getProvider().getTokenManager().clearSessionPool(true);
            for (String name : new String[]{"card.pdf", "card-again.pdf"}) {
                SignPDFWorker worker = worker(onCard, pdf, name, "PAdES", false, "1234");
                worker.call();
                // PinDistributor hands back, under the worker's session id, the PIN the worker was
                // given; running twice shows the second signature logs in as well.
                assertArrayEquals("1234".toCharArray(), PinDistributor.get().getPinForSesssion(worker.getSessionId()));
                File signed = new File(tmp.getRoot(), name);
                assertTrue(verify(signed));
                PdfFile p = open(signed);
                assertEquals("Card Holder", p.signList.get(0).personName);
                assertTrue(p.signList.get(0).isValid);
                p.close();
            }
        } finally {
            // Reported as removed in finally, so the global provider drops this card's
            // certificates for later tests.
            GlobalCertificateProvider.get().onCardAction(new CardReaderEvent(reader, CardReaderEvent.Action.REMOVED));
        }
    }

    @Test
    public void sameSourceAndDestinationRefused() throws Exception {
        File src = makePdf("same.pdf", false);
        byte[] before = Files.readAllBytes(src.toPath());
        try {
            // The destination name equals the source name, so both paths are the same file.
            sign(signer, src, "same.pdf", "PAdES", false, null);
            fail("signed onto its own source");
        } catch (OperationFailedException ex) {
            assertEquals("exception.signatures.both_files_match", ex.getMessage());
        }
        // The refused call leaves the source unchanged.
        assertArrayEquals(before, Files.readAllBytes(src.toPath()));
    }

    @Test
    public void destinationThatCannotBeReplacedFails() throws Exception {
        // A non-empty directory takes the output name, so the signed file cannot replace it.
        File folder = tmp.newFolder("folder.pdf");
        assertTrue(new File(folder, "inside.txt").createNewFile());
        try {
            sign(signer, pdf, "folder.pdf", "PAdES", false, null);
            fail("reported as signed");
        } catch (OperationFailedException ex) {
            assertEquals("exception.general.io_exception_write", ex.getMessage());
        }
        // The directory survives the failed write.
        assertTrue(folder.isDirectory());
    }

    @Test
    public void readOnlyPdfRefused() throws Exception {
        File src = makePdf("readonly.pdf", true);
        try {
            sign(signer, src, "readonly-signed.pdf", "PAdES", false, null);
            fail("signed a read-only PDF");
        } catch (OperationFailedException ex) {
            // The read-only reason is carried by the cause, not by the exception's own message.
            assertEquals("File is read only", ex.getCause().getMessage());
        } catch (HeadlessException ex) {
            // without a screen the worker's read-only window fails before its own exception
        }
        assertFalse(new File(tmp.getRoot(), "readonly-signed.pdf").exists());
    }

    @Test
    public void rejectedCertificateRefused() throws Exception {
        try {
            sign(untrusted, pdf, "untrusted.pdf", "PAdES", false, null);
            fail("signed with an untrusted certificate");
        } catch (OperationFailedException ex) {
            // The stranger's chain does not reach the trusted root, so signing is refused and no
            // output file is left.
            assertEquals("exception.certificate.not_trusted", ex.getMessage());
        }
        assertFalse(new File(tmp.getRoot(), "untrusted.pdf").exists());
    }
}
