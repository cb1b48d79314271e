// Stand-in for the IAIK PKCS#11 provider, written from its callers. The card is the soft card of
// iaik.pkcs.pkcs11.Module; Signature and Cipher math is handed to Bouncy Castle with the card's key.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provider for the card of one slot: PKCS11_NATIVE_MODULE names the module (the folder of card
 * files), SLOT_ID the slot. Each instance has a name of its own. Services: Signature SHA1withRSA,
 * SHA256withRSA, ExternalSHA256WithRSA (same result as SHA256withRSA) and Cipher RSA (PKCS#1 v1.5).
 */
public class IAIKPkcs11 extends Provider {

    private static final AtomicInteger instances = new AtomicInteger();
    private static final Provider BC = new BouncyCastleProvider();

    private final TokenManager tokenManager;
    private LoginManager loginManager;

    public IAIKPkcs11(Properties config) {
        super("IAIKPKCS11_" + instances.incrementAndGet(), "1.0", "PKCS#11 provider of a soft card");
        Module module;
        try {
            module = Module.getInstance(config.getProperty("PKCS11_NATIVE_MODULE"));
        } catch (IOException ex) {
            throw new ProviderException(ex);
        }
        try {
            module.initialize(null);
        } catch (TokenException ex) {
            if (!"CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(ex.getMessage())) {
                throw new ProviderException(ex.getMessage(), ex);
            }
        }
        tokenManager = new TokenManager(this, module, Long.parseLong(config.getProperty("SLOT_ID")));
        put("Signature.SHA1withRSA", Sha1.class.getName());
        put("Signature.SHA256withRSA", Sha256.class.getName());
        put("Signature.ExternalSHA256WithRSA", Sha256.class.getName());
        put("Cipher.RSA", Rsa.class.getName());
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * The key to hand to Bouncy Castle: for a key of the card, its material (see CardPrivateKey).
     */
    private static Key onCard(Key key) throws InvalidKeyException {
        return key instanceof TokenKeyStore.CardPrivateKey ? ((TokenKeyStore.CardPrivateKey) key).material() : key;
    }

    /**
     * A Signature of Bouncy Castle, given the key that the card's key store handed out.
     */
    public static class RsaSignature extends SignatureSpi {

        private final Signature bc;

        protected RsaSignature(String algorithm) {
            try {
                bc = Signature.getInstance(algorithm, BC);
            } catch (NoSuchAlgorithmException ex) {
                throw new ProviderException(ex);
            }
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            bc.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            // Bouncy Castle computes the signature from the key material taken out of the card
            // key, whereas the IAIK provider has the token itself sign through C_Sign.
            bc.initSign((PrivateKey) onCard(privateKey));
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            bc.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            bc.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return bc.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return bc.verify(sigBytes);
        }

        @Override
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
            throw new InvalidParameterException("No parameters");
        }

        @Override
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            throw new InvalidParameterException("No parameters");
        }
    }

    public static final class Sha1 extends RsaSignature {

        public Sha1() {
            super("SHA1withRSA");
        }
    }

    public static final class Sha256 extends RsaSignature {

        public Sha256() {
            super("SHA256withRSA");
        }
    }

    /**
     * RSA/ECB/PKCS1Padding of Bouncy Castle.
     */
    public static final class Rsa extends CipherSpi {

        private final Cipher bc;

        public Rsa() throws GeneralSecurityException {
            bc = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("PKCS1Padding")) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return bc.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            bc.init(opmode, onCard(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            bc.init(opmode, onCard(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            bc.init(opmode, onCard(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return bc.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return bc.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return bc.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return bc.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
