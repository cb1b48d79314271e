/*
 * Detects the file's format from its first 96 bytes. If the last 64 of them equal the SHA-512 of
 * "128", "192" or "256", the file is the AES layout and is decrypted with a PBE-derived key.
 * Otherwise the stream is rewound and parsed as CMS EncryptedData with the password. Both paths
 * hand a decrypting stream to save, which is also used by DecryptCMSAsymmetricWorker. save writes
 * to a temporary file and replaces the destination only after the whole stream has decrypted.
 */
package md.cts.pkcs11.providers.workers;

import iaik.cms.EncryptedDataStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.InvalidCipherTextIOException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts a file that EncryptCMSSymmetricWorker encrypted with a password: the AES layout
 * (salt, IV, SHA-512 of the key size, AES-CBC) when its header names a key size, CMS
 * EncryptedData otherwise.
 */
public class DecryptCMSSymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(DecryptCMSSymmetricWorker.class);
    /**
     * 16 salt bytes + 16 IV bytes + a 64-byte SHA-512 digest = 96 bytes before the ciphertext.
     */
    private static final int AES_HEADER = 16 + 16 + 64;
    private final String encryptedFile;
    private final String destinationFile;
    private final char[] password;

    public DecryptCMSSymmetricWorker(SecurityOperationProvider secProvider, String encryptedFile, String destinationFile, char[] password) {
        super(secProvider);
        this.encryptedFile = encryptedFile;
        this.destinationFile = destinationFile;
        this.password = password;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(encryptedFile))) {
            // The read limit equals the number of bytes read next, so reset can still return to
            // the first byte on the CMS path.
            is.mark(AES_HEADER);
            // This returns fewer than 96 bytes only at end of file. Such a short header fails the
            // length check in aesKeyBits, so any file under 96 bytes goes to the CMS path.
            byte[] header = is.readNBytes(AES_HEADER);
            int keyBits = aesKeyBits(header);
            InputStream plain;
            if (keyBits > 0) {
                logger.info("Decrypting the AES layout with a {} bit key", keyBits);
                // The stream is already past the header, so the cipher sees only the ciphertext
                // that follows byte 96.
                plain = aesStream(is, header, keyBits);
            } else {
                // Back to the mark at byte 0, so the CMS parser sees the whole file, including the
                // 96 bytes used for detection.
                is.reset();
                EncryptedDataStream encryptedData;
                try {
                    encryptedData = new EncryptedDataStream(is);
                } catch (IOException ex) {
                    logger.warn("call", ex);
                    throw new OperationFailedException("exception.decryption.not_encrypted", ex);
                }
                encryptedData.setupCipher(password);
                logger.info("Decrypting CMS EncryptedData");
                plain = encryptedData.getInputStream();
            }
            // Both formats report undecryptable content as a wrong password.
            save(plain, destinationFile, "exception.decryption.wrong_password");
        } catch (FileNotFoundException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (GeneralSecurityException ex) {
            logger.error("call", ex);
            throw new OperationFailedException(ex);
        }
        logger.info("Decryption operation finished successfully");
        return new EncryptDecryptFileResponseModel(destinationFile);
    }

    /**
     * @return the key size that the header's SHA-512 names, or 0 when it is no AES layout header
     */
    private static int aesKeyBits(byte[] header) throws NoSuchAlgorithmException {
        // The check works only on a full 96-byte header. Example: for a 256-bit file, bytes 32..95
        // equal SHA-512("256"); the comparisons for 128 and 192 fail, and the loop returns 256 on
        // its third pass.
        if (header.length == AES_HEADER) {
            for (int bits : new int[]{128, 192, 256}) {
                byte[] digest = MessageDigest.getInstance("SHA-512").digest(Integer.toString(bits).getBytes());
                if (Arrays.equals(digest, Arrays.copyOfRange(header, 32, AES_HEADER))) {
                    return bits;
                }
            }
        }
        return 0;
    }

    /**
     * The AES-CBC decrypting stream, keyed by the same PBE as the encryption.
     */
    private InputStream aesStream(InputStream is, byte[] header, int keyBits) throws GeneralSecurityException {
        // The algorithm name is built from the key size; 192 gives
        // "PBEWITHSHA256AND192BITAES-CBC-BC". The provider instance is passed directly, so Bouncy
        // Castle does not have to be registered.
        String algorithmName = "PBEWITHSHA256AND" + keyBits + "BITAES-CBC-BC";
        // The salt is bytes 0..15 of the header. The iteration count and key length must equal
        // those the file was encrypted with, or the derived key differs.
        PBEKeySpec keySpec = new PBEKeySpec(password, Arrays.copyOfRange(header, 0, 16), 65537, keyBits);
        // The factory is used only to derive raw key bytes; decryption is done by the separate
        // lightweight cipher below.
        byte[] key = SecretKeyFactory.getInstance(algorithmName, new BouncyCastleProvider()).generateSecret(keySpec).getEncoded();
        // PKCS7 padding is checked on the final block. When it fails, Bouncy Castle's
        // CipherInputStream throws InvalidCipherTextIOException, which is how save recognises a
        // wrong password.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
        // false selects decryption. The IV is header bytes 16..31.
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), Arrays.copyOfRange(header, 16, 32)));
        return new CipherInputStream(is, cipher);
    }

    /**
     * Writes the decrypted stream to a temporary file beside the destination and puts it in the
     * destination's place only when the whole stream decrypted; otherwise the temporary file is
     * deleted.
     *
     * @param wrongKey the translation key for content that does not decrypt (wrong password or key)
     */
    static void save(InputStream plain, String destinationFile, String wrongKey) throws OperationFailedException {
        // A bare name such as "out.txt" has no parent until it is made absolute. The temporary
        // file is created in the target's own directory, so the final move stays within one file
        // system.
        Path target = Paths.get(destinationFile).toAbsolutePath();
        Path temp = null;
        try {
            temp = Files.createTempFile(target.getParent(), ".decrypting", ".tmp");
            try (OutputStream os = Files.newOutputStream(temp)) {
                // The inner handlers separate content that fails to decrypt from other read
                // errors. Failures to create, write, close or move the file fall to the outer
                // handler as write errors.
                try {
                    plain.transferTo(os);
                } catch (InvalidCipherTextIOException ex) {
                    logger.warn("save", ex);
                    throw new OperationFailedException(wrongKey, ex);
                } catch (IOException ex) {
                    logger.warn("save", ex);
                    throw new OperationFailedException("exception.general.io_exception", ex);
                }
            }
            // Until this move, an existing destination is left unchanged, so a failed decryption
            // never leaves partial plaintext there.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            // Clearing temp tells the finally block that the file was moved and must not be
            // deleted.
            temp = null;
        } catch (IOException ex) {
            logger.warn("save", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        } finally {
            // This runs on every failure, including the OperationFailedException thrown above. A
            // failed delete is only logged, so it cannot hide the exception already in flight.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ex) {
                    logger.error("save", ex);
                }
            }
        }
    }
}
