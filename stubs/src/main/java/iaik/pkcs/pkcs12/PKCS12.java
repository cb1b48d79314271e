/*
 * Stand-in for IAIK-JCE, written from its callers: a PKCS#12 file. verify checks its MAC with the
 * password, decrypt opens its bags; both hand the work to Bouncy Castle's PKCS12PfxPdu. A wrong
 * password fails with a PKCSException whose message starts "Unable to decrypt PrivateKey!", which
 * PKCS12Reader recognises.
 */
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class PKCS12 {

    private static final String WRONG_PASSWORD = "Unable to decrypt PrivateKey! ";
    private static final Provider BC = new BouncyCastleProvider();

    private final PKCS12PfxPdu pfx;
    private KeyBag keyBag;
    private final List<CertificateBag> certificateBags = new ArrayList<>();

    public PKCS12(InputStream in) throws PKCSParsingException, IOException {
        byte[] data = in.readAllBytes();
        try {
            pfx = new PKCS12PfxPdu(data);
        } catch (IOException | RuntimeException ex) {
            throw new PKCSParsingException("Not a PKCS#12 structure", ex);
        }
    }

    /** Checks the integrity MAC with the password (a file without MAC passes). */
    public void verify(char[] password) throws PKCSException {
        try {
            if (pfx.hasMac() && !pfx.isMacValid(
                    new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
                throw new PKCSException(WRONG_PASSWORD + "The MAC does not verify: wrong password");
            }
        } catch (org.bouncycastle.pkcs.PKCSException ex) {
            throw new PKCSException("Cannot verify the MAC: " + ex.getMessage(), ex);
        }
    }

    /** Decrypts the contents and collects the key and certificate bags. */
    public void decrypt(char[] password) throws PKCSException {
        keyBag = null;
        certificateBags.clear();
        InputDecryptorProvider decryptor;
        try {
            decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
        } catch (RuntimeException ex) {
            throw new PKCSException("Cannot set up decryption", ex);
        }
        for (ContentInfo info : pfx.getContentInfos()) {
            PKCS12SafeBag[] bags;
            try {
                bags = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info, decryptor).getSafeBags()
                        : new PKCS12SafeBagFactory(info).getSafeBags();
            } catch (Exception ex) {
                throw new PKCSException(WRONG_PASSWORD + "Cannot decrypt the content", ex);
            }
            for (PKCS12SafeBag bag : bags) {
                addBag(bag.getBagValue(), decryptor);
            }
        }
    }

    private void addBag(Object value, InputDecryptorProvider decryptor) throws PKCSException {
        try {
            if (value instanceof X509CertificateHolder) {
                certificateBags.add(new CertificateBag(
                        new X509Certificate(((X509CertificateHolder) value).getEncoded())));
                return;
            }
            PrivateKeyInfo keyInfo;
            if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                try {
                    keyInfo = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
                } catch (Exception ex) {
                    throw new PKCSException(WRONG_PASSWORD + ex.getMessage(), ex);
                }
            } else if (value instanceof PrivateKeyInfo) {
                keyInfo = (PrivateKeyInfo) value;
            } else {
                return;
            }
            if (keyBag == null) {
                keyBag = new KeyBag(new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(keyInfo));
            }
        } catch (PKCSException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCSException("Cannot read a bag: " + ex.getMessage(), ex);
        }
    }

    /** The first private key of the file, null before decrypt or when there is none. */
    public KeyBag getKeyBag() {
        return keyBag;
    }

    public CertificateBag[] getCertificateBags() {
        return certificateBags.toArray(new CertificateBag[0]);
    }
}
