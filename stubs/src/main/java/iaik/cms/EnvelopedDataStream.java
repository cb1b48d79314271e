/*
 * Stand-in for iaik.cms.EnvelopedDataStream (IAIK-CMS), written from its callers; CMS EnvelopedData
 * (RFC 5652) is written and read by Bouncy Castle, the content key is decrypted by a SecurityProvider.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jcajce.io.CipherInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.util.io.Streams;

/**
 * CMS EnvelopedData as a stream: built from the content and an algorithm it encrypts the content for
 * the recipients as {@link #writeTo} writes; built from an encoded ContentInfo it decrypts the
 * content as {@link #getInputStream()} is read, after {@link #setupCipher}.
 */
public class EnvelopedDataStream {

    private static final Provider BC = new BouncyCastleProvider();

    private InputStream content;
    private ASN1ObjectIdentifier contentEncAlg;
    private RecipientInfo[] recipientInfos = new RecipientInfo[0];
    private CMSEnvelopedDataParser parser;
    private SecurityProvider securityProvider = new SecurityProvider();

    /**
     * @param is the content to encrypt
     * @param contentEncAlg the content encryption algorithm
     * @throws NoSuchAlgorithmException when no cipher serves the algorithm
     */
    public EnvelopedDataStream(InputStream is, AlgorithmID contentEncAlg) throws NoSuchAlgorithmException {
        this.content = is;
        this.contentEncAlg = new ASN1ObjectIdentifier(contentEncAlg.getAlgorithm().getID());
        try {
            Cipher.getInstance(this.contentEncAlg.getId(), BC);
        } catch (NoSuchPaddingException ex) {
            throw new NoSuchAlgorithmException(ex);
        }
    }

    /**
     * Reads the header of an encoded CMS ContentInfo holding EnvelopedData.
     *
     * @param is the encoded EnvelopedData
     * @throws IOException when the stream holds no EnvelopedData
     */
    public EnvelopedDataStream(InputStream is) throws IOException {
        try {
            parser = new CMSEnvelopedDataParser(is);
        } catch (CMSException | RuntimeException ex) {
            throw new IOException("No CMS EnvelopedData", ex);
        }
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos.clone();
    }

    /**
     * @param securityProvider decrypts the content key in {@link #setupCipher}
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    /**
     * Encrypts the content (closing it) and writes the EnvelopedData ContentInfo; os is left open.
     */
    public void writeTo(OutputStream os) throws IOException {
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        try {
            for (RecipientInfo info : recipientInfos) {
                generator.addRecipientInfoGenerator(info.generator());
            }
            try (InputStream in = content;
                    OutputStream out = generator.open(os, new JceCMSContentEncryptorBuilder(contentEncAlg).setProvider(BC).build())) {
                Streams.pipeAll(in, out);
            }
        } catch (CMSException | GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Decrypts the content key of the recipient that the certificate names with its private key.
     *
     * @throws InvalidKeyException when the data is not for this certificate or the key does not
     * decrypt it
     * @throws NoSuchAlgorithmException when the content encryption algorithm is not served
     */
    public void setupCipher(PrivateKey key, X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException {
        RecipientInformation recipient = parser.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
        if (recipient == null) {
            throw new InvalidKeyException("The data is not encrypted for " + certificate.getSubjectX500Principal());
        }
        final SecurityProvider provider = securityProvider;
        KeyTransRecipient keyTrans = (keyEncAlg, contentAlg, encryptedKey) -> {
            try {
                if (!PKCSObjectIdentifiers.rsaEncryption.equals(keyEncAlg.getAlgorithm())) {
                    throw new NoSuchAlgorithmException(keyEncAlg.getAlgorithm().getId());
                }
                Cipher cipher = Cipher.getInstance(contentAlg.getAlgorithm().getId(), BC);
                AlgorithmParameters params = AlgorithmParameters.getInstance(contentAlg.getAlgorithm().getId(), BC);
                params.init(contentAlg.getParameters().toASN1Primitive().getEncoded());
                cipher.init(Cipher.DECRYPT_MODE, provider.decryptKey(encryptedKey, key, cipher.getAlgorithm()), params);
                return new RecipientOperator(decryptor(contentAlg, cipher));
            } catch (GeneralSecurityException | IOException ex) {
                throw new CMSException("Cannot decrypt the content key", ex);
            }
        };
        try {
            CMSTypedStream typed = recipient.getContentStream(keyTrans);
            content = typed.getContentStream();
        } catch (CMSException | IOException ex) {
            if (ex.getCause() instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) ex.getCause();
            }
            throw new InvalidKeyException(ex);
        }
    }

    /**
     * @return the decrypted content, after {@link #setupCipher}; a wrong content key ends in an
     * IOException at the end of the stream
     */
    public InputStream getInputStream() {
        return content;
    }

    private static InputDecryptor decryptor(AlgorithmIdentifier alg, Cipher cipher) {
        return new InputDecryptor() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg;
            }

            @Override
            public InputStream getInputStream(InputStream in) {
                return new CipherInputStream(in, cipher);
            }
        };
    }
}
