/*
 * Checks that PdfFile notices when a signed PDF was changed after its last signature. A one-page
 * PDF is written and signed with iText through the Bouncy Castle provider. An annotation is then
 * added in an append-mode stamper, so the signed bytes stay in place but the signature no longer
 * covers the whole file. PdfFile must then report that the last signature does not cover the whole
 * document, and checkAux must be false.
 */
package md.cts.moldsign.melvebex;

import static org.junit.Assert.assertFalse;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.security.cert.Certificate;

import md.cts.testutil.TestPki;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void provider() {
        // Registered once for the class because PrivateKeySignature below names the "BC" provider,
        // which would otherwise not be found.
        Security.addProvider(new BouncyCastleProvider());
    }

    /** Writes a one-page PDF and signs it with iText. */
    static File signedPdf(File dir, TestPki.Entity signer) throws Exception {
        File plain = new File(dir, "plain.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(plain));
        doc.open();
        doc.add(new Paragraph("Contract"));
        doc.close();
        File signed = new File(dir, "signed.pdf");
        // The '\0' version keeps the PDF version of plain.pdf, and the stamper targets signed.pdf
        // with no separate close here.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(plain.getPath()), new FileOutputStream(signed), '\0');
        // A detached CMS signature with SHA-256, a one-certificate chain and no CRL, OCSP or
        // timestamp; the size estimate of 0 lets iText choose its own reserve.
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                new PrivateKeySignature(signer.keys.getPrivate(), "SHA-256", "BC"),
                new Certificate[]{signer.cert}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return signed;
    }

    @Test
    public void changeAfterSigningIsSeen() throws Exception {
        TestPki.Entity signer = TestPki.user("CN=Signer", TestPki.ca("CN=Test CA"));
        File signed = signedPdf(tmp.getRoot(), signer);
        File changed = new File(tmp.getRoot(), "changed.pdf");
        // The final true opens the stamper in append mode, so the new revision follows the signed
        // bytes instead of rewriting them. This leaves the signature intact for its own byte range
        // but short of the file's new end.
        PdfStamper stamper = new PdfStamper(new PdfReader(signed.getPath()), new FileOutputStream(changed), '\0', true);
        stamper.addAnnotation(PdfAnnotation.createText(stamper.getWriter(), new Rectangle(10, 10, 50, 50),
                "note", "added later", false, null), 1);
        stamper.close();
        PdfFile pdf = new PdfFile();
        pdf.open(changed.getPath());
        assertFalse(pdf.getLastSigWhole());
        assertFalse(pdf.checkAux());
        pdf.close();
        // A PdfFile with no document opened also reports false, rather than failing.
        assertFalse(new PdfFile().getLastSigWhole());
    }
}
