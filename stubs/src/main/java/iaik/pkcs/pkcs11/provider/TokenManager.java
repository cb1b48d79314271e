// Stand-in for the IAIK PKCS#11 provider, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The provider's access to the card in its slot, with a pool of the sessions it opened.
 */
public class TokenManager {

    private final IAIKPkcs11 provider;
    private final Module module;
    private final long slotId;
    private final Set<Session> pool = new HashSet<>();
    private TokenKeyStore keyStore;

    TokenManager(IAIKPkcs11 provider, Module module, long slotId) {
        this.provider = provider;
        this.module = module;
        this.slotId = slotId;
    }

    public Token getToken() throws TokenException {
        for (Slot slot : module.getSlotList(true)) {
            if (slot.getSlotID() == slotId && slot.getToken() != null) {
                return slot.getToken();
            }
        }
        throw new TokenException("CKR_TOKEN_NOT_PRESENT");
    }

    /**
     * Opens a session (read-write when rw) and keeps it in the pool until closed.
     */
    public synchronized Session getSession(boolean rw) {
        try {
            Session session = getToken().openSession(true, rw, null, null);
            pool.add(session);
            return session;
        } catch (TokenException ex) {
            throw new ProviderException(ex.getMessage(), ex);
        }
    }

    public synchronized void closeSession(Session session) {
        if (session != null) {
            try {
                session.closeSession();
            } catch (TokenException ex) {
                // already closed
            }
        }
    }

    public synchronized void disposeSession(Session session) {
        pool.remove(session);
    }

    /**
     * Closes every session of the pool; the login ends with the token's last session.
     */
    public synchronized void clearSessionPool(boolean closeSessions) {
        for (Session session : new ArrayList<>(pool)) {
            closeSession(session);
        }
        pool.clear();
    }

    public synchronized TokenKeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = new TokenKeyStore(this, provider);
        }
        return keyStore;
    }

    public LoginManager getLoginManager() {
        return provider.getLoginManager();
    }
}
