// Stand-in for the IAIK PKCS#11 provider, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

/**
 * Logs the user in when the provider needs the card's private keys (e.g. by asking for the PIN).
 */
public interface LoginManager {

    void loginUser(TokenManager tokenManager, Session session, char[] pin);

    void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin);

    void logout(TokenManager tokenManager, Session session);
}
