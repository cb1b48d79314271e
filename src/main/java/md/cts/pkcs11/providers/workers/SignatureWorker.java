/*
 * Signs a stream's content with RSA SHA-256 using the private key behind a certificate and returns
 * the signature bytes together with that certificate. The certificate is validated for signing
 * first. For a PKCS#11 provider a login manager with the given pin is installed before the key is
 * fetched by its label, and the token's session pool is cleared after signing. Stream content is
 * fed in 256-byte chunks before sign is called.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.results.SignatureResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signature worker.
 */
public class SignatureWorker extends SecurityOperationWorker<SignatureResult>
{
    private static final Logger logger = LoggerFactory.getLogger(SignatureWorker.class);

    private final char[] pin;
    private final InputStream is;
    private final CertificateModel certificate;

    public SignatureWorker(SecurityOperationProvider secProvider, InputStream is, CertificateModel certificate, char[] pin)
    {
        super(secProvider);
        this.is = is;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public SignatureResult call() throws OperationFailedException, InvalidPinException
    {
        Provider provider = secProvider.getProvider();

        logger.info("Validation of certificate started.");
        // Validation runs outside the try, so its exceptions reach the caller without being
        // wrapped.
        GlobalCertificateProvider.get().validateCertificate(certificate, CertificateModel.VALID_FOR_SIGNING);
        logger.info("Certificate validated.");

        // A PKCS#11 provider uses its own algorithm name; any other provider uses the standard
        // one.
        final String algorithm = provider  instanceof IAIKPkcs11 ? "ExternalSHA256WithRSA" : "SHA256WithRSA";
        try
        {
            logger.info("Started signing data");
            byte[] data = new byte[256];

            Signature signature = Signature.getInstance(algorithm, provider);

            if (provider instanceof IAIKPkcs11)
            {
                // The pin dialog is built without a requester here.
                PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(null), sessionId);
                IAIKPkcs11 prov = (IAIKPkcs11) provider;
                prov.setLoginManager(loginManager);
            }

            // The key is fetched after the login manager is set, since this lookup is where a
            // token login can be needed.
            PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());

            signature.initSign(key);

            int bytesRead = is.read(data);
            while (bytesRead > 0)
            {
                signature.update(data, 0, bytesRead);
                bytesRead = is.read(data);
            }

            byte[] signatureResult = signature.sign();

            logger.info("Ended signing data");

            // Pooled sessions are cleared once the signature bytes are in hand.
            if (provider instanceof IAIKPkcs11)
            {
                IAIKPkcs11 prov = (IAIKPkcs11) provider;
                prov.getTokenManager().clearSessionPool(true);
            }

            return new SignatureResult(signatureResult, certificate.getCertificate());
        }
        catch(IOException ex)
        {
            logger.warn("Signing failed", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        catch(SignatureException ex)
        {
            logger.warn("Signing failed", ex);
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        }
        catch (InvalidKeyException ex)
        {
            //an invalid key is treated as a wrong pin
            throw new InvalidPinException();
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.warn("Signing failed", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        catch (Throwable ex)
        {
            // Any other failure, runtime exceptions included, is wrapped without a message key.
            logger.warn("Signing failed", ex);
            throw new OperationFailedException(ex);
        }
    }
}
