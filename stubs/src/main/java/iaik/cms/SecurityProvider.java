// Stand-in for IAIK-CMS (iaik.cms.SecurityProvider), written from its callers; the private-key
// operations go to the JDK / Bouncy Castle through the JCA.
package iaik.cms;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Performs the private-key operations of CMS. This base class uses whatever JCA provider accepts
 * the key; subclasses send them to the provider that holds the key (a card).
 */
public class SecurityProvider {

    /**
     * The RSA (PKCS#1 v1.5) cipher used for key transport.
     */
    protected Cipher getKeyTransportCipher() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    /**
     * Recovers a content-encryption key that was encrypted for the recipient's RSA key.
     *
     * @param encryptedKey the encrypted key of a KeyTransRecipientInfo
     * @param recipientKey the recipient's private key
     * @param cekAlgorithm the JCA name of the content-encryption algorithm, e.g. "AES"
     */
    public SecretKey decryptKey(byte[] encryptedKey, PrivateKey recipientKey, String cekAlgorithm)
            throws GeneralSecurityException {
        final Cipher cipher = getKeyTransportCipher();
        cipher.init(Cipher.DECRYPT_MODE, recipientKey);
        return new SecretKeySpec(cipher.doFinal(encryptedKey), cekAlgorithm);
    }
}
