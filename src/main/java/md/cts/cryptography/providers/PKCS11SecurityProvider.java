/*
 * Performs security operations on a smart-card token whose PKCS#11 provider comes from a
 * CardReader. getKeyStore loads the token key store with the given password. getPrivateKey reads
 * keys from that store and caches the non-null ones by alias in pKeys. getSecurityProvider picks
 * an IAIK PKCS#11 CMS provider when the JCA provider is IAIKPkcs11.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Dictionary;
import java.util.Hashtable;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works against a card reader's PKCS#11 provider and caches private keys per alias for the life of
 * this object.
 */
public class PKCS11SecurityProvider extends SecurityOperationProvider {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11SecurityProvider.class);
    private final Provider provider;
    /**
     * Cache of keys already read from the token; a hit skips reopening the key store.
     */
    private Dictionary<String, PrivateKey> pKeys;

    public PKCS11SecurityProvider(CardReader reader) {
        this.provider = reader.getProvider();
        pKeys = new Hashtable<>();
    }

    @Override
    public Provider getProvider() {
        return this.provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        TokenKeyStore tokenKeyStore = null;
        try {
            // The cast expects the reader's provider to be IAIKPkcs11. A ClassCastException or any
            // other unexpected Throwable is caught below and wrapped, so callers see only
            // OperationFailedException.
            tokenKeyStore = ((IAIKPkcs11) this.provider).getTokenManager().getKeyStore();
            // The password is passed to load, and the stream is null since the entries are read
            // from the token.
            tokenKeyStore.load(null, password);
        } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
            logger.warn("", ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        } catch (Throwable ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        }

        return tokenKeyStore;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        // Only keys that were found are cached, so a missing alias queries the token again on each
        // call and returns null.
        PrivateKey key = pKeys.get(alias);
        if (key != null) {
            return key;
        }
        try {
            final KeyStore store = getKeyStore(null);
            if (store != null) {
                key = (PrivateKey) store.getKey(alias, null);
                if (key != null) {
                    if (pKeys == null) {
                        pKeys = new Hashtable<>();
                    }
                    pKeys.put(alias, key);
                }
            }

        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        return key;
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        final Provider tempProvider = getProvider();
        // Any other provider type falls back to the default IAIK CMS SecurityProvider.
        if (tempProvider instanceof IAIKPkcs11) {
            return new IaikPkcs11SecurityProvider((IAIKPkcs11) tempProvider);
        } else {
            return new SecurityProvider();
        }
    }
}
