/*
 * Checks an RSA SHA-256 signature over a stream's content against the public key of a given
 * certificate and reports whether it matches. The stream is read to its end in 256-byte chunks and
 * fed to the verifier before the stored signature bytes are compared. A mismatch yields a false
 * result, while read, key, algorithm or signature errors become OperationFailedException.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignatureResopnseModel;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VerifySignature worker.
 */
public class SignatureVerifierWorker extends SecurityOperationWorker<VerifySignatureResopnseModel>
{
    private static final Logger logger = LoggerFactory.getLogger(SignatureVerifierWorker.class);

    private final InputStream is;
    private final ByteArrayWrapper signature;
    private final CertificateFull certificate;

    public SignatureVerifierWorker(SecurityOperationProvider secProvider, InputStream is, CertificateFull certificate, ByteArrayWrapper signature)
    {
        super(secProvider);
        this.is = is;
        this.certificate = certificate;
        this.signature = signature;
    }

    @Override
    public VerifySignatureResopnseModel call() throws OperationFailedException, InvalidPinException
    {
        Provider provider = secProvider.getProvider();
        logger.info("Verify signature operation started.");
        boolean valid;

        // A PKCS#11 provider is given its own algorithm name, "ExternalSHA256WithRSA"; any other
        // provider gets the standard "SHA256WithRSA".
        final String algorithm = provider instanceof IAIKPkcs11 ? "ExternalSHA256WithRSA" : "SHA256WithRSA";

        try
        {
            final Signature sign = Signature.getInstance(algorithm, provider);

            byte[] data = new byte[256];

            logger.info("Initializing the verification, using the public key from the given certificate..");
            // Verification uses the certificate's public key, so no login manager or pin is set up
            // here.
            sign.initVerify(certificate.getCert());

            // read returns -1 at the end of the stream, which ends the loop; each pass feeds only
            // the bytes actually read.
            int bytesRead = is.read(data);
            while (bytesRead > 0)
            {
                sign.update(data, 0, bytesRead);
                bytesRead = is.read(data);
            }
            logger.info("Starting the verification.");

            // A signature that does not match gives false rather than an exception;
            // SignatureException is raised when the signature cannot be processed.
            valid = sign.verify(signature.getValues());

            logger.info("Verification operation finished.");
        }
        catch (SignatureException ex)
        {
            logger.error("call", ex);
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        }
        catch (IOException ex)
        {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        catch (InvalidKeyException ex)
        {
            logger.error("call", ex);
            // Wrapped without a message key, unlike the other cases.
            throw new OperationFailedException(ex);
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        return new VerifySignatureResopnseModel(valid);
    }

}
