/*
 * Stand-in for iaik.cms.EncryptedDataStream (IAIK-CMS), written from its callers; CMS EncryptedData
 * (RFC 5652) under a password-based (PKCS#5 / PKCS#12 PBE) algorithm, encoded and encrypted by
 * Bouncy Castle.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.io.CipherInputStream;
import org.bouncycastle.jcajce.io.CipherOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;

/**
 * CMS EncryptedData as a stream: built from the content and a block size it encrypts as
 * {@link #writeTo} writes; built from an encoded ContentInfo it decrypts as
 * {@link #getInputStream()} is read, after {@link #setupCipher(char[])}.
 */
public class EncryptedDataStream {

    private static final Provider BC = new BouncyCastleProvider();
    private static final int ITERATIONS = 2048;

    private final InputStream content;
    private final int blockSize;
    private AlgorithmIdentifier contentEncAlg;
    private Cipher cipher;

    /**
     * @param is the content to encrypt
     * @param blockSize the size of the encrypted octet string chunks written
     */
    public EncryptedDataStream(InputStream is, int blockSize) {
        this.content = is;
        this.blockSize = blockSize;
    }

    /**
     * Reads the header of an encoded CMS ContentInfo holding EncryptedData.
     *
     * @throws IOException when the stream holds no EncryptedData
     */
    public EncryptedDataStream(InputStream is) throws IOException {
        this.blockSize = 0;
        try {
            ContentInfoParser info = new ContentInfoParser((ASN1SequenceParser) new ASN1StreamParser(is).readObject());
            if (!CMSObjectIdentifiers.encryptedData.equals(info.getContentType())) {
                throw new IOException("No CMS EncryptedData");
            }
            ASN1SequenceParser data = (ASN1SequenceParser) info.getContent(BERTags.SEQUENCE);
            data.readObject(); // version
            EncryptedContentInfoParser eci = new EncryptedContentInfoParser((ASN1SequenceParser) data.readObject());
            contentEncAlg = eci.getContentEncryptionAlgorithm();
            content = ((ASN1OctetStringParser) eci.getEncryptedContent(BERTags.OCTET_STRING)).getOctetStream();
        } catch (RuntimeException ex) {
            throw new IOException("No CMS EncryptedData", ex);
        }
    }

    /**
     * Prepares encryption with a key derived from the password by the PBE algorithm (random salt).
     */
    public void setupCipher(AlgorithmID algorithm, char[] password) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        contentEncAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithm.getAlgorithm().getID()),
                new PKCS12PBEParams(salt, ITERATIONS));
        cipher = pbeCipher(Cipher.ENCRYPT_MODE, password);
    }

    /**
     * Prepares decryption of the read EncryptedData with a key derived from the password.
     */
    public void setupCipher(char[] password) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher = pbeCipher(Cipher.DECRYPT_MODE, password);
    }

    /**
     * @return the decrypted content; a wrong password ends in an IOException at the end of the stream
     */
    public InputStream getInputStream() {
        return new CipherInputStream(content, cipher);
    }

    /**
     * Encrypts the content (closing it) and writes the EncryptedData ContentInfo; os is left open.
     */
    public void writeTo(OutputStream os) throws IOException {
        BERSequenceGenerator contentInfo = new BERSequenceGenerator(os);
        contentInfo.addObject(CMSObjectIdentifiers.encryptedData);
        BERSequenceGenerator data = new BERSequenceGenerator(contentInfo.getRawOutputStream(), 0, true);
        data.addObject(new ASN1Integer(0));
        BERSequenceGenerator eci = new BERSequenceGenerator(data.getRawOutputStream());
        eci.addObject(CMSObjectIdentifiers.data);
        eci.addObject(contentEncAlg);
        BEROctetStringGenerator octets = new BEROctetStringGenerator(eci.getRawOutputStream(), 0, false);
        try (InputStream in = content; OutputStream out = new CipherOutputStream(octets.getOctetOutputStream(new byte[blockSize]), cipher)) {
            Streams.pipeAll(in, out);
        }
        eci.close();
        data.close();
        contentInfo.close();
    }

    private Cipher pbeCipher(int mode, char[] password) throws InvalidKeyException, NoSuchAlgorithmException {
        String oid = contentEncAlg.getAlgorithm().getId();
        PKCS12PBEParams params = PKCS12PBEParams.getInstance(contentEncAlg.getParameters());
        try {
            Cipher c = Cipher.getInstance(oid, BC);
            c.init(mode, SecretKeyFactory.getInstance(oid, BC).generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
            return c;
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException(ex);
        }
    }
}
