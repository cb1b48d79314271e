/*
 * Parses the encrypted file as CMS EnvelopedData, looks up the private key by the certificate's
 * label and sets up the cipher with that key. It then streams the plaintext through
 * DecryptCMSSymmetricWorker.save, which writes the destination only when the whole content
 * decrypts. With an IAIK PKCS#11 provider, a PKCS11PinProvider tied to this worker's sessionId is
 * installed as the login manager before the key is touched. The provider's session pool is cleared
 * afterwards, whether or not decryption succeeded. Each failure becomes an
 * OperationFailedException carrying a translation key.
 */
package md.cts.pkcs11.providers.workers;

import iaik.cms.EnvelopedDataStream;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts a file that EncryptCMSAsymmetricWorker encrypted for a certificate (CMS EnvelopedData),
 * with that certificate's private key. secProvider must be the provider holding the key, the one
 * registered under the certificate's provider id; a card key is used through its
 * getSecurityProvider().
 */
public class DecryptCMSAsymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(DecryptCMSAsymmetricWorker.class);
    private final String encryptedFile;
    private final String destinationFile;
    private final CertificateModel certificate;
    private final char[] pin;

    /**
     * @param pin the card PIN, or null to ask for it when the key is on a card
     */
    public DecryptCMSAsymmetricWorker(SecurityOperationProvider secProvider, String encryptedFile, String destinationFile, CertificateModel certificate, char[] pin) {
        super(secProvider);
        this.encryptedFile = encryptedFile;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        Provider provider = secProvider.getProvider();
        // This must happen before getPrivateKey and setupCipher, since those are the steps that
        // can need a card login.
        if (provider instanceof IAIKPkcs11) {
            ((IAIKPkcs11) provider).setLoginManager(new PKCS11PinProvider(pin, new EnterPinDialog(null), sessionId));
        }
        try (InputStream is = new BufferedInputStream(new FileInputStream(encryptedFile))) {
            EnvelopedDataStream envelopedData;
            try {
                // The parse failure is caught here so that a file that is not EnvelopedData gets
                // its own key, instead of the generic IO key of the outer handler.
                envelopedData = new EnvelopedDataStream(is);
            } catch (IOException ex) {
                logger.warn("call", ex);
                throw new OperationFailedException("exception.decryption.not_encrypted", ex);
            }
            PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());
            // A null key means the provider holds no private key under this label.
            if (key == null) {
                throw new OperationFailedException("exception.certificate.no_private_key");
            }
            // The cipher work runs through the provider that holds the key. A card key never
            // leaves the card, so it can only be used there.
            envelopedData.setSecurityProvider(secProvider.getSecurityProvider());
            // The certificate selects the recipient entry whose encrypted content key is unwrapped
            // with the private key. A key that does not fit raises InvalidKeyException, which is
            // reported as wrong_key.
            envelopedData.setupCipher(key, certificate.getCertificate());
            logger.info("Decrypting CMS EnvelopedData with the key of {}", certificate.getLabel());
            // Content is only decrypted as this stream is read, so a wrong key can also show up
            // during save; wrong_key is passed so both cases read the same.
            DecryptCMSSymmetricWorker.save(envelopedData.getInputStream(), destinationFile, "exception.decryption.wrong_key");
        } catch (FileNotFoundException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (InvalidKeyException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.decryption.wrong_key", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } finally {
            // This runs on success and on every failure, so no pooled session stays open after the
            // operation.
            if (provider instanceof IAIKPkcs11) {
                ((IAIKPkcs11) provider).getTokenManager().clearSessionPool(true);
            }
        }
        logger.info("Decryption of the file with a certificate finished.");
        return new EncryptDecryptFileResponseModel(destinationFile);
    }
}
