/*
 * Verifies every signature in a PDF file. Each must match the document bytes, its signing
 * certificate must be valid for signing at the signing date, and an embedded time-stamp, when
 * present, must match and come from a certificate valid at the time-stamp date. Checking stops at
 * the first failure, which is thrown as OperationFailedException, and a true response comes only
 * after every signature has been checked. The BouncyCastle provider is registered for the checks
 * and removed in finally, together with closing the reader and clearing any PKCS#11 session pool.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify PDF files worker.
 */
public class VerifyPDFWorker extends SecurityOperationWorker<VerifyPdfResponseModel>
{
    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);
    private final VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input)
    {
        // The default provider serves only the session-pool cleanup in finally; the checks
        // themselves use BouncyCastle.
        super(SecurityOperationsProviderManager.getDefault());
        this.input = input;
    }

    @Override
    public VerifyPdfResponseModel call() throws OperationFailedException, InvalidPinException
    {
        // A null or blank path is rejected before any file is opened.
        if (input.getSignedFile() == null || input.getSignedFile().trim().isEmpty())
        {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }
        Provider p = secProvider.getProvider();

        PdfReader reader = null;
        try
        {
            try
            {
                reader = new PdfReader(input.getSignedFile());
            }
            catch (IOException ex)
            {
                logger.error("", ex);
                // An unreadable file fails here, before the generic handler, so the IOException is
                // wrapped directly.
                throw new OperationFailedException(ex);
            }
            AcroFields af = reader.getAcroFields();
            ArrayList<String> signatureNames = af.getSignatureNames();

            // A file without signatures is an error, not a true result.
            if (signatureNames == null || signatureNames.isEmpty())
            {
                throw new OperationFailedException("exception.signatures.verification.not_signed", new Exception("The signature file doesn't contain any sognature"));
            }

            for (String signatureName : signatureNames)
            {
                // Security.addProvider returns -1 and adds nothing when the provider is already
                // installed, so repeating it for each signature keeps one registration.
                Security.addProvider(new BouncyCastleProvider());
                PdfPKCS7 pk = af.verifySignature(signatureName, BouncyCastleProvider.PROVIDER_NAME);
                // verify compares the signed digest with the current document bytes; false means
                // the covered bytes no longer match.
                if (!pk.verify())
                {
                    throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
                }

                // The signing date from the signature is the reference time for validating the
                // signer's certificate.
                Calendar cal = pk.getSignDate();

                //validates the certificate that signed the PDF file,
                // against the date when it was signed
                GlobalCertificateProvider.get().validateCertificate(new CertificateModel(pk.getSigningCertificate()), cal.getTime(), CertificateModel.VALID_FOR_SIGNING);

                //is timestamped
                TimeStampToken timeStampToken = pk.getTimeStampToken();
                // The time-stamp check is skipped when the signature is itself a document
                // time-stamp or carries no token; otherwise the time-stamp date replaces the
                // signing date for the certificate check below.
                if (!pk.isTsp() && null != timeStampToken)
                {
                    cal = pk.getTimeStampDate();
                    // The imprint check confirms that the token was issued over this signature.
                    if (!pk.verifyTimestampImprint())
                    {
                        throw new OperationFailedException("exception.signatures.timestamp_not_valid", new Exception("The timestamp is not valid"));
                    }

                    // When the token's certificates are not an X509Store, the certificate check is
                    // skipped and the loop moves on to the next signature.
                    if (!(timeStampToken.getCertificates() instanceof X509Store))
                    {
                        continue;
                    }
                    X509Store store = (X509Store) timeStampToken.getCertificates();

                    //verify the certificate that signed the timestamp token
                    SignerId siD = timeStampToken.getSID();
                    // Only certificates matching the token's signer id are validated, and matches
                    // that are not X509 certificates are skipped.
                    Collection matches = store.getMatches(siD);
                    for (final Object match : matches)
                    {
                        if (!(match instanceof X509Certificate))
                        {
                            continue;
                        }

                        X509Certificate cert = (X509Certificate) match;

                        // The time-stamp certificate is validated at the time-stamp date with both
                        // usage flags combined.
                        GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), cal.getTime(),
                                CertificateModel.VALID_FOR_SIGNING | CertificateModel.VALID_FOR_ENCRYPTION);
                    }
                }
            }

        }
        catch(OperationFailedException ex)
        {
            // Rethrown unchanged so its message key survives; any other throwable becomes the
            // generic unknown-problem error.
            throw ex;
        }
        catch (Throwable ex)
        {
            logger.warn("Operation failed", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
            try
            {
                // Removing the provider undoes the registration made in the loop; a
                // SecurityException raised by a security manager is only logged.
                Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            }
            catch(SecurityException ex)
            {
                logger.warn("call", ex);
            }

            try
            {
                if(p instanceof IAIKPkcs11){
                    IAIKPkcs11 prov = (IAIKPkcs11) p;
                    // Pooled token sessions are cleared in finally; any error is logged so it does
                    // not hide the outcome.
                    prov.getTokenManager().clearSessionPool(true);
                }
            }
            catch (Throwable throwable)
            {
                logger.warn("call",throwable);
            }

        }
        // Reached only when no check threw, that is when every signature and every time-stamp that
        // was checked passed.
        return new VerifyPdfResponseModel(true);
    }
}
