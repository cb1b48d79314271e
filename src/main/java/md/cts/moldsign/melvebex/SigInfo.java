/*
 * Holds one PDF signature with the details read from it: the signer's CN, O and SERIALNUMBER, the
 * signing time, and whether the signature and its timestamp imprint verify. PdfFile builds it from
 * a PdfPKCS7 and calls parse once, and after that the public fields hold the results.
 */
package md.cts.moldsign.melvebex;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import melvebex.DNParser;

import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SigInfo {

    private static final Logger logger = LoggerFactory.getLogger(SigInfo.class);
    private static final String PATTERN_FORMAT = "dd.MM.yyyy";

    public final String signatureName;
    public final PdfPKCS7 pdfPk;
    public final boolean whole;

    public X509Certificate signCert;
    public String personName;
    public String organization;
    public String serialNumber;
    public String formattedDate;
    public boolean isValid;
    public boolean isTimestampValid;
    public Instant signInstant;

    public SigInfo(String signatureName, PdfPKCS7 pdfPk, boolean whole) {
        this.signatureName = signatureName;
        this.pdfPk = pdfPk;
        this.whole = whole;
    }

    /**
     * Parses the information.
     */
    public void parse() {
        // Every field below depends on this certificate, so a PdfPKCS7 without a signing
        // certificate makes parse fail at the next line.
        signCert = pdfPk.getSigningCertificate();
        String certSubject = signCert.getSubjectDN().getName();
        // The subject DN string is parsed once and then queried by attribute key.
        DNParser subjectParser = new DNParser(certSubject);
        personName = subjectParser.get("CN");
        serialNumber = subjectParser.get("SERIALNUMBER");
        organization  = subjectParser.get("O");

        Calendar signDate = pdfPk.getSignDate();
        // Without a sign date, both signInstant and formattedDate stay null.
        if (signDate != null) {
            signInstant = signDate.toInstant();
        }
        // RFC 1123 text in the machine's default zone, so the same signature shows a different
        // clock time on machines set to other zones.
        DateTimeFormatter formatter = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneId.systemDefault());
        if (signInstant != null) {
            formattedDate = formatter.format(signInstant);
        }

        // If verification throws, the exception is logged and isValid keeps its default of false,
        // so a thrown error and a failed check look the same to callers.
        try {
            isValid = pdfPk.verify();
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
        }
        try {
            // Handled the same way as isValid: a thrown error leaves isTimestampValid false.
            isTimestampValid = pdfPk.verifyTimestampImprint();
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
        }
    }
    
    /**
     * Dumps algorithm names, versions, revocation status and certificate, CRL and chain counts to
     * stderr. When getCRLs returns null the text "null" is written instead of a count.
     */
    private void print() {
        StringBuilder sb = new StringBuilder();
        sb.append("DigestAlgorithm: ");
        sb.append(pdfPk.getDigestAlgorithm());
        sb.append("\n");
        sb.append("EncryptionAlgorithm: ");
        sb.append(pdfPk.getEncryptionAlgorithm());
        sb.append("\n");
        sb.append("HashAlgorithm: ");
        sb.append(pdfPk.getHashAlgorithm());
        sb.append("\n");
        sb.append("SigningInfoVersion: ");
        sb.append(pdfPk.getSigningInfoVersion());
        sb.append("\n");
        sb.append("SignName: ");
        sb.append(pdfPk.getSignName());
        sb.append("\n");
        sb.append("Version: ");
        sb.append(pdfPk.getVersion());
        sb.append("\n");
        sb.append("isRevocationValid: ");
        sb.append(pdfPk.isRevocationValid());
        sb.append("\n");
        sb.append("Certificates: ");
        Certificate[] certificates = pdfPk.getCertificates();
        sb.append(certificates.length);
        sb.append("\n");
        sb.append("CRLs: ");
        Collection<CRL> crls = pdfPk.getCRLs();
        sb.append((crls != null) ? crls.size() : null);
        sb.append("\n");
        sb.append("SignCertificateChain: ");
        Certificate[] chain = pdfPk.getSignCertificateChain();
        sb.append(chain.length);
        sb.append("\n");
        System.err.println(sb.toString());
    }
}
