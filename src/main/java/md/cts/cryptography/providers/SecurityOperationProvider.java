package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.xml.crypto.XSecProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Source of the keys and the JCA provider that the workers use for one kind of key store (software,
 * Windows store, card), plus the digest calculations they share.
 */
public abstract class SecurityOperationProvider {

    /**
     * Digest used by calculateDigest, "SHA-1" or "SHA-256".
     */
    private String algorithm = "SHA-256";

    public abstract Provider getProvider();

    public abstract KeyStore getKeyStore(char[] password) throws OperationFailedException;

    public abstract PrivateKey getPrivateKey(String alias) throws OperationFailedException;

    /**
     * @return the CMS security provider doing private-key operations with this provider's keys
     */
    public abstract SecurityProvider getSecurityProvider();

    /**
     * @param algorithm the digest name, "SHA-1" or "SHA-256"
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] calculateDigest(String file) throws OperationFailedException {
        final MessageDigest md = getDigest();
        final byte[] buffer = new byte[8192];
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
            while (in.read(buffer) != -1) {
                // the stream feeds the digest
            }
        } catch (IOException ex) {
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        return md.digest();
    }

    public byte[] calculateDigest(byte[] data) throws OperationFailedException {
        return getDigest().digest(data);
    }

    private MessageDigest getDigest() throws OperationFailedException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
    }

    /**
     * Delegates the RSA signature algorithms of XML signatures to this provider.
     *
     * @return the XSecProvider, or null when this provider is not available
     */
    public XSecProvider configureXsecProvider() {
        final Provider provider = getProvider();
        if (provider == null) {
            return null;
        }
        XSecProvider.setDelegationProvider("Signature.SHA1withRSA", provider.getName());
        XSecProvider.setDelegationProvider("Signature.SHA256withRSA", provider.getName());
        return new XSecProvider();
    }
}
