package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Software operations (verification, digests, password encryption) on a Bouncy Castle instance of
 * its own, so they work even when "BC" has been removed from the installed providers. It holds no
 * private keys.
 */
public class DefaultSecurityOperationsProvider extends SecurityOperationProvider {

    private static final Provider provider = new BouncyCastleProvider();

    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * @return null: there is no key store
     */
    @Override
    public KeyStore getKeyStore(char[] password) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        throw new OperationFailedException("exception.certificate.no_private_key");
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        return new SecurityProvider();
    }
}
