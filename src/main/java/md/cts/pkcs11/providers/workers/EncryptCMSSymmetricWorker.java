/*
 * Encrypts a file with a password, and the algorithm name picks one of two output formats. The
 * triple-DES, DES and RC2 names, and any name that is not recognised, go through the IAIK CMS
 * EncryptedDataStream with a PBE algorithm. The three AES names go through a BouncyCastle AES-CBC
 * cipher driven by hand, which writes a custom layout: a 16-byte salt, a 16-byte IV, a 64-byte
 * SHA-512 digest of the key size, then the ciphertext. Both paths read fileToEncrypt and write
 * encryptedFile, and call() returns the destination path once either one finishes.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedDataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts a file using a password.
 */
public class EncryptCMSSymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(EncryptCMSSymmetricWorker.class);
    private final String fileToEncrypt;
    private final String encryptedFile;
    private final String algorithm;
    private final char[] password;

    public EncryptCMSSymmetricWorker(SecurityOperationProvider secProvider, String fileName, String destinationFile, String algorithm, char[] password) {
        super(secProvider);
        this.fileToEncrypt = fileName;
        this.password = password;
        this.encryptedFile = destinationFile;
        this.algorithm = algorithm;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        encryptWithSelectedAlgorithm();
        return new EncryptDecryptFileResponseModel(encryptedFile);
    }

    private void encryptWithSelectedAlgorithm() throws OperationFailedException {
        // Only this first name is compared without regard to case; the others must match exactly.
        // A null algorithm matches none of them and falls through to the final else.
        if ("3_KeyTripleDES_CBC".equalsIgnoreCase(algorithm)) {
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone());
        } else if ("DES_CBC".equals(algorithm)) {
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithMD5AndDES_CBC.clone());
        } else if ("RC2_CBC".equals(algorithm)) {
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd40BitRC2_CBC.clone());
        } else if ("128bit_AES".equals(algorithm)) {
            customBCEncryption(128);
        } else if ("192bit_AES".equals(algorithm)) {
            customBCEncryption(192);
        } else if ("256bit_AES".equals(algorithm)) {
            customBCEncryption(256);
        } else {
            // Any unrecognised name is encrypted the same way as the triple-DES choice, with no
            // error raised.
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone());
        }
    }

    /**
     * Only called with 128, 192 or 256. keyBits sets both the PBE key length and the BouncyCastle
     * algorithm name chosen below.
     */
    private void customBCEncryption(Integer keyBits) throws OperationFailedException {
        BufferedInputStream is = null;
        BufferedOutputStream os;
        try {
            is = new BufferedInputStream(new FileInputStream(fileToEncrypt));
            // If the input opens but this output fails, the catch closes the input. If the input
            // itself fails, is stays null and nothing needs closing.
            os = new BufferedOutputStream(new FileOutputStream(encryptedFile));
            logger.info("Reading the file that needs to be encrypted with password..");
        } catch (FileNotFoundException ex) {
            logger.warn("customBCEncryption", ex);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("customBCEncryption", e);
                }
            }
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        try {
            SecureRandom r = new SecureRandom();
            // The salt is written first, then the IV, then the 64-byte digest. A reader must
            // therefore skip a 96-byte header (16 + 16 + 64) before the ciphertext starts.
            byte passwordSalt[] = new byte[16];
            r.nextBytes(passwordSalt);
            os.write(passwordSalt);

            byte ivBytes[] = new byte[16];
            r.nextBytes(ivBytes);
            os.write(ivBytes);

            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            // For 256 this hashes the text "256" in the platform default charset. A reader can
            // find the key size by hashing "128", "192" and "256" the same way and comparing the
            // results.
            messageDigest.update(keyBits.toString().getBytes());
            byte[] keySizeDigest = messageDigest.digest();
            os.write(keySizeDigest);
            System.out.println("" + keySizeDigest.length);

            // Derives keyBits bits of key from the password and the random salt, using 65537
            // iterations.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, passwordSalt, 65537, keyBits);
            // Registering the provider is needed so that getInstance below can find it by name. If
            // the provider is already installed, addProvider leaves the list unchanged, so
            // repeated calls do not stack copies.
            Security.addProvider(new BouncyCastleProvider());
            String algorithmName;
            if (keyBits == 128) {
                algorithmName = "PBEWITHSHA256AND128BITAES-CBC-BC";
            } else if (keyBits == 192) {
                algorithmName = "PBEWITHSHA256AND192BITAES-CBC-BC";
            } else {
                algorithmName = "PBEWithSHA256And256BitAES-CBC-BC";
            }
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName, BouncyCastleProvider.PROVIDER_NAME);
            // Only the derived key bytes are kept, re-wrapped as an AES key. The IV used for
            // encryption is the random ivBytes already written to the header.
            SecretKeySpec secretKey = new SecretKeySpec(keyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");

            byte key[] = secretKey.getEncoded();
            KeyParameter keyParam = new KeyParameter(key);
            ParametersWithIV params = new ParametersWithIV(keyParam, ivBytes);
            PaddedBufferedBlockCipher paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESEngine()), new PKCS7Padding());

            paddedBufferedBlockCipher.reset();
            paddedBufferedBlockCipher.init(true, params);
            // Input is read 16 bytes at a time. With one buffered block, processBytes and doFinal
            // each emit at most 32 bytes, well within obuf.
            byte[] buf = new byte[16];
            byte[] obuf = new byte[512];
            int noBytesRead = 0;
            int noBytesProcessed = 0;

            logger.info("Encrypting the data...");
            // read returns -1 at end of file, which ends the loop. Example: a 40-byte file is read
            // as 16, 16 and 8 bytes, and doFinal pads the total to 48 bytes of ciphertext, giving
            // a 144-byte output file with the header.
            while ((noBytesRead = is.read(buf)) >= 0) {
                noBytesProcessed = paddedBufferedBlockCipher.processBytes(buf, 0, noBytesRead, obuf, 0);
                os.write(obuf, 0, noBytesProcessed);
            }
            // doFinal flushes the buffered tail and adds PKCS7 padding. A file that is an exact
            // multiple of 16 bytes gains a full extra block of padding.
            noBytesProcessed = paddedBufferedBlockCipher.doFinal(obuf, 0);
            logger.info("Saving the encrypted data in the destination file");
            os.write(obuf, 0, noBytesProcessed);
            os.flush();

        } catch (IOException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (InvalidKeySpecException | IllegalStateException | InvalidCipherTextException  | DataLengthException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException(ex);
        }finally {
            // Both streams are closed on success and on failure; close errors are only logged, so
            // the original exception still propagates.
            try {
                is.close();
            } catch (IOException ex) {
                logger.error("customBCEncryption", ex);
            }
            try {
                os.close();
            } catch (IOException ex) {
                logger.error("customBCEncryption", ex);
            }
        }
        logger.info("Encryption operation finished successfully");
    }

    /**
     * Uses the IAIK EncryptedDataStream, which reads the source lazily and encrypts it while
     * writeTo copies it out.
     */
    private void defaultPBEEncryption(AlgorithmID algorithm) throws OperationFailedException {

        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToEncrypt);
            logger.info("Reading the file that needs to be encrypted with password..");
        } catch (FileNotFoundException ex) {
            logger.warn("defaultPBEEncryption", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }


        //--- create EncryptedData object
        EncryptedDataStream encryptedData = new EncryptedDataStream(dataInputStream, 128);

        FileOutputStream encryptedFileStream;
        try {
            // The key is derived from the password here, so a bad algorithm or key fails before
            // any output file is created.
            encryptedData.setupCipher(algorithm, password);
            logger.info("Encrypting the data...");
            // Setting the stream to null here makes it definitely assigned, which the compiler
            // requires for the null check in the finally block.
            encryptedFileStream = null;
        } catch (InvalidKeyException ex) {
            logger.error("defaultPBEEncryption", ex);
            throw new OperationFailedException(ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("defaultPBEEncryption", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);

        }
        try {
            // Opening the stream creates or truncates the destination, and writeTo then encrypts
            // and writes the whole source in one pass.
            encryptedFileStream = new FileOutputStream(encryptedFile);
            logger.info("Saving the encrypted data in the destination file");
            // write the content of encrypted data package to output stream
            encryptedData.writeTo(encryptedFileStream);
        } catch (IOException ex) {
            logger.warn("defaultPBEEncryption", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);

        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("defaultPBEEncryption", ex);
            }
            // The output stream stays null if opening the destination failed, so it is closed only
            // when it exists.
            if (encryptedFileStream != null) {
                try {
                    encryptedFileStream.close();
                } catch (IOException ex) {
                    logger.error("defaultPBEEncryption", ex);
                }
            }
        }
        logger.info("Encryption operation finished successfully");
    }
}
