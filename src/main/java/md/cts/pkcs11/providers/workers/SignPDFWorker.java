/*
 * Signs a PDF with a key held by a security provider and writes the result to a destination path,
 * going through two temporary stage files. call() can first open an interactive preview that
 * chooses the page, the stamp position and whether a visible stamp is drawn. signPdf then refuses
 * read-only files, validates the certificate and, for a PKCS#11 token, installs a PIN login
 * manager. It writes a detached CAdES signature, time-stamped for PAdES-T, into stage 1.
 * addLongTermValidation appends OCSP/CRL data into stage 2, which call() moves onto the
 * destination; the preview must run first because signPdf reads the sigPoint, page and appearance
 * fields it sets.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.melvebex.PdfView;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.pkcs11.util.PdfProtectedDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task for signing PDF files.
 */
public class SignPDFWorker extends SecurityOperationWorker<SignPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);

    private final SignPdfInputModel input;
    private final boolean usePdfPreview;
    private final String appTempDir;


    /**
     * Created only when the provider is an IAIKPkcs11 token; signPdf's finally block uses it to
     * log out, behind the same instanceof check.
     */
    private PKCS11PinProvider loginManager;

    /**
     * Upper-left corner of the visible stamp as picked in the preview; it stays null when no
     * preview ran or the preview failed, and signPdf then uses a fixed box.
     */
    private Point sigPoint;
    private int page = 1;
    private String location = "Moldova";
    private String reason = "MoldSign Signature";
    private boolean appearance;

    /**
     * The signing provider is chosen from the certificate's provider id. The appearance flag turns
     * on the visible appearance.
     */
    public SignPDFWorker(String appTempDir, SignPdfInputModel input, boolean usePdfPreview, boolean appearance) {
        // The provider is looked up from the certificate's provider id before anything else, so
        // the certificate must already be set on the input; the superclass exposes it as
        // secProvider.
        super(SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId()));

        logger.info("new SignPDFWorker");

        this.appTempDir = appTempDir;
        this.input = input;
        this.usePdfPreview = usePdfPreview;
        this.appearance = appearance;
    }


    /**
     * Shown just before signPdf throws for a read-only file; HIDE_ON_CLOSE only hides the frame,
     * and a null relative component centres it on the screen.
     */
    private static void createWindow(String fileName) {
        JFrame frame = new JFrame("File is read only");
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        JLabel textLabel = new JLabel("File: " + getFileName(fileName) + " read only", SwingConstants.CENTER);
        textLabel.setPreferredSize(new Dimension(400, 120));
        frame.getContentPane().add(textLabel, BorderLayout.CENTER);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Forward slashes are checked first, so "C:\docs\a.pdf" falls to the backslash branch and
     * gives "a.pdf", while a path with no separator is returned unchanged.
     */
    private static String getFileName(String file) {
        if (file.lastIndexOf("/") != -1) {
            return file.substring(file.lastIndexOf("/") + 1);
        } else if (file.lastIndexOf("\\") != -1) {
            return file.substring(file.lastIndexOf("\\") + 1);
        }
        return file;
    }

    /**
     * Copies the signed stage file to outFilePath, adding revocation data in an incremental
     * update; it returns true on success and rethrows any failure after logging it.
     */
    private static boolean addLongTermValidation(String inFilePath, String outFilePath, List<X509Certificate> chain) throws DocumentException, GeneralSecurityException, IOException {

        OutputStream outFile = null;

        try {

            /*
             * Ltv addition
             */
            outFile = Files.newOutputStream(Paths.get(outFilePath));

            logger.info("Entering ltv adding procedure.");

            Certificate[] certs = chain.toArray(new X509Certificate[chain.size()]);

            CrlClientOnline crlc = new CrlClientOnline(certs);

            // The BouncyCastle provider used by verifySignature below was registered earlier by
            // signPdf.
            PdfReader reader2 = new PdfReader(inFilePath);

            // Append mode keeps the bytes of the existing signatures untouched, so the LTV data is
            // added as a new revision instead of invalidating them.
            PdfStamper stp2 = new PdfStamper(reader2, outFile, '\0', true);

            logger.info("Stamper ready starting procedure.");

            LtvVerification ltv = stp2.getLtvVerification();

            AcroFields fields = stp2.getAcroFields();

            logger.info("Acrofields retrieved.");

            List<String> signatureNameList = fields.getSignatureNames();

            // The last name is the signature signPdf just added, so the list holds at least one
            // entry here.
            String lastSignName = signatureNameList.get(signatureNameList.size() - 1);

            PdfPKCS7 pkcs7 = fields.verifySignature(lastSignName, BouncyCastleProvider.PROVIDER_NAME);

            // If it's time stamped, add verification only to the last signature
            if (pkcs7.isTsp()) {

                logger.info("pkcs7 is tsp, adding ltv checkout..");

                // For a time-stamped signature only the signing certificate of the newest
                // signature is checked, whereas the else branch checks the whole chain of every
                // signature in the file; in both cases the certificates themselves are not
                // embedded (CertificateInclusion.NO).
                ltv.addVerification(lastSignName, new OcspClientBouncyCastle(null), crlc,
                        LtvVerification.CertificateOption.SIGNING_CERTIFICATE,
                        LtvVerification.Level.OCSP_CRL,
                        LtvVerification.CertificateInclusion.NO);

            } else {

                for (String nm : signatureNameList) {

                    logger.info("Adding ltv checkout..");

                    ltv.addVerification(nm, new OcspClientBouncyCastle(null), crlc,
                            LtvVerification.CertificateOption.WHOLE_CHAIN,
                            LtvVerification.Level.OCSP_CRL,
                            LtvVerification.CertificateInclusion.NO);
                }
            }

            // merge() writes the collected validation data into the document before the stamper is
            // closed; closing the stamper is what flushes the output.
            ltv.merge();
            stp2.close();
            reader2.close();

            return true;
        } catch (Exception ex) {
            logger.error("LTV addition failed..", ex);
            throw ex;
        } finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Copies the chosen point, page and appearance flag from the viewer; the viewer can switch
     * appearance off. On an IOException all three keep their earlier values: sigPoint null, page
     * 1.
     */
    private void pdfPreview() {

        PdfView pdfView;

        logger.info("pdfPreview open");

        try {
            pdfView = new PdfView(input.getOriginalFile());
            sigPoint = pdfView.getSigPoint();
            page = pdfView.getFinalPage();
            appearance = pdfView.getAppearance();
        } catch (IOException ex) {
            logger.error("", ex);
            return;
        }

        logger.info("pdfPreview done");
    }

    @Override
    public SignPdfResponseModel call() throws OperationFailedException, InvalidPinException {

        logger.info("SignPDFWorker call()");

        // The preview is opened only when it is enabled and a visible appearance was requested.
        if (usePdfPreview && appearance) {
            pdfPreview();
        }

        // Stage files are named by suffixing the destination, so "out.pdf" gives "out.pdf1.pdf"
        // and "out.pdf2.pdf".
        String stage1FilePath = input.getSignedFile() + "1.pdf";
        String stage2FilePath = input.getSignedFile() + "2.pdf";
        String finalFilePath = input.getSignedFile();

        boolean ok = false;

        try {
            ok = signPdf(stage1FilePath, stage2FilePath);
        } finally {
            try {
                // Stage 1 is always removed, whether signing succeeded or threw, because stage 2
                // already holds its content plus the LTV data.
                Files.deleteIfExists(Paths.get(stage1FilePath));
            } catch (IOException ex) {
                logger.error("", ex);
            }

            // Only a true result moves stage 2 onto the destination, replacing any existing file;
            // otherwise stage 2 is deleted.
            if (ok) {
                try {
                    Files.move(Paths.get(stage2FilePath), Paths.get(finalFilePath), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }
                logger.info("File successfully signed.");
            } else {
                try {
                    Files.deleteIfExists(Paths.get(stage2FilePath));
                } catch (IOException ex) {
                    logger.error("", ex);
                }
                logger.info("File not signed.");
            }
        }

        return new SignPdfResponseModel(finalFilePath);
    }

    private boolean signPdf(String stage1FilePath, String stage2FilePath) throws OperationFailedException {

        // addProvider returns -1 when BouncyCastle is already installed, so repeated calls leave
        // the provider list unchanged.
        int pos = Security.addProvider(new BouncyCastleProvider());

        logger.info("addProvider BC pos=" + pos);

        // Starting at true means that if the document cannot be loaded or read, it is treated as
        // read-only and signing is refused.
        boolean readOnly = true;

        File initialFile = new File(input.getOriginalFile());
        try (InputStream targetStream = Files.newInputStream(initialFile.toPath())) {

            PDDocument doc = PDDocument.load(targetStream);

            logger.info("File is read only");

            readOnly = doc.getCurrentAccessPermission().isReadOnly();

            doc.close();
        } catch (IOException e) {
            logger.error("", e);
        }

        if (readOnly) {
            createWindow(input.getOriginalFile());
            throw new OperationFailedException("exception.general.unknown_problem", new Exception("File is read only"));
        }

        logger.info("Signing PDF file operation started...");

        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), CertificateModel.VALID_FOR_SIGNING);

        logger.info("Certificate validated.");

        // Paths are compared after trimming, so " a.pdf" and "a.pdf" count as the same file; the
        // check is skipped when either path is null.
        if (input.getOriginalFile() != null && input.getSignedFile() != null && input.getOriginalFile().trim().equals(input.getSignedFile().trim())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        char[] pin = null;

        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        //See if the provider is a PKCS#11 provider
        Provider provider = secProvider.getProvider();

        if (provider instanceof IAIKPkcs11) {

            // The PIN from the input, possibly null, is handed to the login manager together with
            // a dialog and the worker's session id, so the token can prompt for the PIN when none
            // was supplied.
            loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), sessionId);

            IAIKPkcs11 prov = (IAIKPkcs11) provider;
            prov.setLoginManager(loginManager);
        }

        PdfReader reader = null;

        try {

            List<CertificateModel> chainModels = GlobalCertificateProvider.get().getCertificateChain(input.getCertificate());

            List<X509Certificate> chain = new ArrayList<>(chainModels.size());

            for (CertificateModel certModel : chainModels) {
                chain.add(certModel.getCertificate());
            }

            logger.info("Reading the source pdf file=" + input.getOriginalFile());

            // This static iText flag lets every PdfReader in the JVM open documents that carry
            // owner-password restrictions, not only this one.
            PdfReader.unethicalreading = true;

            /*
             * Basic creation of the document.
             */
            OutputStream outFile = null;

            try {
                reader = new PdfReader(input.getOriginalFile());
            } catch (IOException ex) {
                logger.error("", ex);
                // The class is compared by name; a password-protected PDF shows a dialog before
                // the error is wrapped and thrown.
                if (Objects.equals(ex.getClass().getCanonicalName(), "com.itextpdf.text.exceptions.BadPasswordException")) {
                    PdfProtectedDialog dlg = new PdfProtectedDialog();
                    dlg.init();
                }

                throw new OperationFailedException("exception.general.io_exception", ex);
            }

            try {

                outFile = Files.newOutputStream(Paths.get(stage1FilePath));

                PdfStamper stp;

                try {
                    // Passing appTempDir makes iText buffer the signed output in a temporary file
                    // there; the '\0' version keeps the source PDF version, and append mode
                    // preserves earlier signatures.
                    stp = PdfStamper.createSignature(reader, outFile, '\0', new File(appTempDir), true);
                } catch (DocumentException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException(ex);
                } catch (IOException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }

                TSAClientBouncyCastle tsaClient = null;

                if ("PAdES-T".equals(input.getFormat())) {

                    logger.info("Attempting to contact time-stamp server");

                    // The certificate serial number's bytes are reversed and appended to the
                    // time-stamp base URL; the system property tsp.url overrides the built-in
                    // base.
                    ByteArrayWrapper bew = new ByteArrayWrapper(input.getCertificate().getCertificate().getSerialNumber().toByteArray());
                    bew.reverse();

                    // The 6500 is the size estimate iText reserves for the time-stamp token, and
                    // the token hash uses SHA-256.
                    tsaClient = new TSAClientBouncyCastle(System.getProperty("tsp.url", "http://tsp.pki.gov.md/moldsign2/") + bew, "", "", 6500, "sha256");
                    logger.info("Time stamp acquired.");
                }

                PdfSignatureAppearance sap = stp.getSignatureAppearance();

                //Append the digitalsign appearance to the document
                if (appearance) {
                    // The font is loaded from the classpath root and embedded with Identity-H
                    // encoding, so non-Latin characters in the reason and location render.
                    BaseFont bf = BaseFont.createFont("/TIMES.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                    Font fnt = new Font(bf);
                    sap.setLayer2Font(fnt);

                    sap.setReason(reason);
                    sap.setLocation(location);

                    Image img = Toolkit.getDefaultToolkit().getImage(SignPDFWorker.class.getResource("/pdfSignatureImage.png"));
                    sap.setImage(com.itextpdf.text.Image.getInstance(img, null));

                    if (usePdfPreview && sigPoint != null) {
                        // The box is 196 wide and 56 high with sigPoint as its upper-left corner:
                        // a point (100, 300) gives the rectangle (100, 244) to (296, 300) on the
                        // chosen page.
                        sap.setVisibleSignature(new Rectangle(sigPoint.x, sigPoint.y - 56, sigPoint.x + 196, sigPoint.y), page, null);
                    } else {
                        // Without a preview, or when it could not be read, the same 196 x 56 box
                        // is placed 10 units from the lower-left corner of the page.
                        sap.setVisibleSignature(new Rectangle(10, 10, 206, 66), page, null);
                    }
                    //End of appending the appearance
                }

                logger.info("start make signature");

                //Get the key reference
                PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());

                PrivateKeySignature privateKeySignature;

                try {
                    privateKeySignature = new PrivateKeySignature(key, input.getAlgorithm(), secProvider.getProvider().getName());
                } catch (Exception ex) {
                    logger.error("", ex);
                    throw new OperationFailedException(ex);
                }

                try {

                    Certificate[] certs = chain.toArray(new X509Certificate[chain.size()]);

                    logger.info("Attempting to sign the pdf file..");

                    BouncyCastleDigest bouncyCastleDigest = new BouncyCastleDigest();
                    // An estimated size of 0 lets iText work out the space reserved for the
                    // signature, which must then hold the CMS container and any time-stamp token;
                    // no CRL or OCSP clients are passed here because revocation data is added by
                    // addLongTermValidation.
                    MakeSignature.signDetached(sap, bouncyCastleDigest, privateKeySignature, certs, null, null, tsaClient, 0, MakeSignature.CryptoStandard.CADES);
                } catch (Exception et) {
                    logger.error("", et);
                    throw new OperationFailedException(et);
                }
            } finally {
                if (outFile != null) {
                    try {
                        outFile.close();
                    } catch (IOException ex) {
                        logger.error("", ex);
                    }
                }
            }

            // Runs only after the stage 1 stream is closed in the finally block above, so the LTV
            // step reads a complete signed file.
            return addLongTermValidation(stage1FilePath, stage2FilePath, chain);

        } catch (Throwable ex) {

            logger.error("", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);

        } finally {

            //Close the reader, if needed
            if (reader != null) {
                reader.close();
            }

            //Logout from the token
            try {
                // Logging out and clearing the session pool (closing sessions) runs on both
                // success and failure; errors here are only logged, so they cannot replace the
                // method's result or exception.
                if (provider instanceof IAIKPkcs11) {

                    loginManager.logout();

                    IAIKPkcs11 prov = (IAIKPkcs11) provider;
                    prov.getTokenManager().clearSessionPool(true);
                }
            } catch (Throwable throwable) {
                logger.error("", throwable);
            }
        }
    }

}
