// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

import java.util.ArrayList;
import java.util.List;

import iaik.pkcs.pkcs11.objects.Object;

/**
 * A session with the soft card. login(true, pin) is the user login, login(false, puk) the SO login.
 */
public class Session {

    private final Token token;
    private final boolean rwSession;
    private List<Object> found;

    Session(Token token, boolean rwSession) {
        this.token = token;
        this.rwSession = rwSession;
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        token.checkSession(this);
        token.login(userType, pin);
    }

    public void logout() throws TokenException {
        token.checkSession(this);
        token.logout();
    }

    public void closeSession() throws TokenException {
        token.closeSession(this);
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        token.checkSession(this);
        token.setPin(rwSession, oldPin, newPin);
    }

    public void initPIN(char[] pin) throws TokenException {
        token.checkSession(this);
        token.initPin(pin);
    }

    public Object createObject(Object template) throws TokenException {
        token.checkSession(this);
        return token.create(rwSession, template);
    }

    public void destroyObject(Object object) throws TokenException {
        token.checkSession(this);
        token.destroy(rwSession, object);
    }

    /**
     * Starts a search for the objects of the template's class with its attributes (null: all).
     */
    public void findObjectsInit(Object template) throws TokenException {
        token.checkSession(this);
        found = new ArrayList<>(token.find(template));
    }

    public Object[] findObjects(int maxObjectCount) throws TokenException {
        if (found == null) {
            throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
        }
        List<Object> part = found.subList(0, Math.min(maxObjectCount, found.size()));
        Object[] result = part.toArray(new Object[0]);
        part.clear();
        return result;
    }

    public void findObjectsFinal() throws TokenException {
        if (found == null) {
            throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
        }
        found = null;
    }
}
