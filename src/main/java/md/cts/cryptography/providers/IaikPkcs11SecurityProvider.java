package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * CMS security provider whose private-key operations run on the card of an IAIKPkcs11 provider.
 */
public class IaikPkcs11SecurityProvider extends SecurityProvider {

    private final IAIKPkcs11 provider;

    public IaikPkcs11SecurityProvider(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    @Override
    protected Cipher getKeyTransportCipher() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    }
}
