/*
 * Encrypts one file for the holder of one certificate and writes the result to a destination path
 * as a CMS enveloped-data structure. call() first validates the certificate for encryption use,
 * then opens the source file and builds an AES-128-CBC enveloped-data stream over it. It adds an
 * RSA key-transport entry for the certificate as the only recipient and streams the finished
 * structure into the output file. Each failure is turned into an OperationFailedException with a
 * message key, and the finally block closes both file streams whether or not writing succeeds.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509ExtensionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts a file using a certificate.
 */
public class EncryptCMSAsymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(EncryptCMSAsymmetricWorker.class);
    private final String fileToEncrypt;
    private final String destinationFile;
    private final CertificateModel certificate;

    public EncryptCMSAsymmetricWorker(SecurityOperationProvider secProvider, String fileToEncrypt, String destinationFile, CertificateModel certificate) {
        super(secProvider);
        this.fileToEncrypt = fileToEncrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {

        // Validation runs before any file is opened, so if it throws, no file handle is held yet.
        GlobalCertificateProvider.get().validateCertificate(certificate, CertificateModel.VALID_FOR_ENCRYPTION);

        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToEncrypt);
            logger.info("Reading the file that needs to be encrypted with certificate");
        } catch (FileNotFoundException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        EnvelopedDataStream envelopedData;
        try {
            // The shared static AlgorithmID constant is cloned, so the stream gets its own
            // instance rather than the library-wide object.
            envelopedData = new EnvelopedDataStream(dataInputStream, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }

        // add information about the recipient
        KeyTransRecipientInfo keyTransRecipientInfo;
        try {
            // The content-encryption key is wrapped with RSA under the public key in this
            // certificate.
            keyTransRecipientInfo = new KeyTransRecipientInfo(certificate.getCertificate(), 0, AlgorithmID.rsaEncryption);
        } catch (X509ExtensionException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.certificate_exception", ex);
        }

        // There is a single recipient, so only the holder of the matching private key can unwrap
        // the content key.
        envelopedData.setRecipientInfos(new RecipientInfo[]{keyTransRecipientInfo});

        FileOutputStream envelopedDataOutputStream = null;

        try {
            // write the content of enveloped data package to output stream
            envelopedDataOutputStream = new FileOutputStream(destinationFile);
            // writeTo pulls the plaintext from dataInputStream and writes the encrypted structure
            // in the same call, so the actual encryption happens here.
            envelopedData.writeTo(envelopedDataOutputStream);
            logger.info("Encryption of the file started...");
        } catch (IOException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        } finally {
            // dataInputStream is never null at this point, because a failed open already threw.
            // The output stream is null if its constructor failed, which is why only it gets a
            // null check.
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("call", ex);
            }
            if (envelopedDataOutputStream != null) {
                try {
                    envelopedDataOutputStream.close();
                } catch (IOException ex) {
                    logger.error("call", ex);
                }
            }
        }

        logger.info("Encryption of the file with a certificate finished.");
        // The response holds just the destination path, not the encrypted bytes.
        return new EncryptDecryptFileResponseModel(destinationFile);
    }
}
