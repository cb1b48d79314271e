// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The soft card of one card file (format: see Module). Its state is read from the file, again when
 * the file changes, and every change is written back. As in PKCS#11 the login is shared by all
 * sessions of the token and ends when its last session closes.
 */
public class Token {

    static final int MAX_TRIES = 3;
    static final int MIN_PIN = 4;
    static final int MAX_PIN = 16;
    private static final int NONE = 0, USER = 1, SO = 2;

    private final File file;
    private final Properties data = new Properties();
    private final TreeMap<Long, iaik.pkcs.pkcs11.objects.Object> objects = new TreeMap<>();
    private final Set<Session> sessions = new HashSet<>();
    private long stamp = -1;
    private int loginState = NONE;

    Token(File file) {
        this.file = file;
    }

    public synchronized TokenInfo getTokenInfo() throws TokenException {
        sync();
        long priv = 0, pub = 0;
        for (iaik.pkcs.pkcs11.objects.Object o : objects.values()) {
            if (o.isPrivateObject()) {
                priv += o.size();
            } else {
                pub += o.size();
            }
        }
        return new TokenInfo(data.getProperty("label"), data.getProperty("serial", ""), tries("pin") >= MAX_TRIES,
                tries("puk") >= MAX_TRIES, Long.parseLong(data.getProperty("memory", "65536")), priv, pub);
    }

    /**
     * serialSession, application and notify are ignored in this stub, whereas the IAIK wrapper
     * passes them to the module's C_OpenSession.
     */
    public synchronized Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        sync();
        Session session = new Session(this, rwSession);
        sessions.add(session);
        return session;
    }

    public synchronized void closeAllSessions() {
        sessions.clear();
        loginState = NONE;
    }

    /**
     * RSA mechanisms: CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_RSA_PKCS, CKM_RSA_X_509, CKM_SHA1_RSA_PKCS,
     * CKM_SHA256_RSA_PKCS.
     */
    public Mechanism[] getMechanismList() throws TokenException {
        // A fixed list in this stub; the IAIK wrapper asks the module for the token's list through
        // C_GetMechanismList.
        return new Mechanism[]{Mechanism.get(0L), Mechanism.get(1L), Mechanism.get(3L), Mechanism.get(6L), Mechanism.get(0x40L)};
    }

    /**
     * Fixed flags per code in this stub; the IAIK wrapper reads them from the module through
     * C_GetMechanismInfo.
     */
    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        long code = mechanism.getMechanismCode();
        if (code == 0L) {
            return new MechanismInfo(false, false, false, false);
        }
        if (code == 1L || code == 3L) {
            return new MechanismInfo(true, true, true, true);
        }
        if (code == 6L || code == 0x40L) {
            return new MechanismInfo(true, false, false, false);
        }
        throw new TokenException("CKR_MECHANISM_INVALID");
    }

    // ---- operations of Session ----

    synchronized void closeSession(Session session) throws TokenException {
        if (!sessions.remove(session)) {
            throw new TokenException("CKR_SESSION_HANDLE_INVALID");
        }
        if (sessions.isEmpty()) {
            loginState = NONE;
        }
    }

    synchronized void checkSession(Session session) throws TokenException {
        if (!sessions.contains(session)) {
            throw new TokenException("CKR_SESSION_HANDLE_INVALID");
        }
        sync();
    }

    /**
     * A second login here just replaces the login state, while C_Login in PKCS#11 refuses it with
     * CKR_USER_ALREADY_LOGGED_IN or CKR_USER_ANOTHER_ALREADY_LOGGED_IN.
     */
    synchronized void login(boolean user, char[] pin) throws TokenException {
        verify(user ? "pin" : "puk", pin);
        loginState = user ? USER : SO;
    }

    synchronized void logout() throws TokenException {
        if (loginState == NONE) {
            throw new TokenException("CKR_USER_NOT_LOGGED_IN");
        }
        loginState = NONE;
    }

    /**
     * Changes the PIN of whoever is logged in: the PUK when the SO is, else the user PIN.
     */
    synchronized void setPin(boolean rw, char[] oldPin, char[] newPin) throws TokenException {
        if (!rw) {
            throw new TokenException("CKR_SESSION_READ_ONLY");
        }
        checkLength(newPin);
        String key = loginState == SO ? "puk" : "pin";
        verify(key, oldPin);
        data.setProperty(key, new String(newPin));
        save();
    }

    /**
     * Sets and unlocks the user PIN; needs the SO login.
     */
    synchronized void initPin(char[] pin) throws TokenException {
        // Only the SO login is checked; PKCS#11 also requires a read/write session for C_InitPIN,
        // which this stub does not check.
        if (loginState != SO) {
            throw new TokenException("CKR_USER_NOT_LOGGED_IN");
        }
        checkLength(pin);
        data.setProperty("pin", new String(pin));
        data.setProperty("pinTries", "0");
        save();
    }

    /**
     * Copies of the objects that match; private objects only after a user login.
     */
    synchronized List<iaik.pkcs.pkcs11.objects.Object> find(iaik.pkcs.pkcs11.objects.Object template) {
        List<iaik.pkcs.pkcs11.objects.Object> found = new ArrayList<>();
        for (iaik.pkcs.pkcs11.objects.Object o : objects.values()) {
            if ((!o.isPrivateObject() || loginState == USER) && o.matches(template)) {
                found.add(o.copy(o.getObjectHandle()));
            }
        }
        return found;
    }

    synchronized iaik.pkcs.pkcs11.objects.Object create(boolean rw, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        checkWrite(rw, template);
        TokenInfo info = getTokenInfo();
        long free = template.isPrivateObject() ? info.getFreePrivateMemory() : info.getFreePublicMemory();
        if (template.size() > free) {
            throw new TokenException("CKR_DEVICE_MEMORY");
        }
        long handle = objects.isEmpty() ? 1 : objects.lastKey() + 1;
        objects.put(handle, template.copy(handle));
        save();
        return template.copy(handle);
    }

    synchronized void destroy(boolean rw, iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        iaik.pkcs.pkcs11.objects.Object stored = objects.get(object.getObjectHandle());
        if (stored == null) {
            throw new TokenException("CKR_OBJECT_HANDLE_INVALID");
        }
        checkWrite(rw, stored);
        objects.remove(object.getObjectHandle());
        save();
    }

    // ---- card file ----

    private void checkWrite(boolean rw, iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        if (!rw) {
            throw new TokenException("CKR_SESSION_READ_ONLY");
        }
        if (object.isPrivateObject() && loginState != USER) {
            throw new TokenException("CKR_USER_NOT_LOGGED_IN");
        }
    }

    private int tries(String key) {
        return Integer.parseInt(data.getProperty(key + "Tries", "0"));
    }

    private void checkLength(char[] pin) throws TokenException {
        if (pin == null || pin.length < MIN_PIN || pin.length > MAX_PIN) {
            throw new TokenException("CKR_PIN_LEN_RANGE");
        }
    }

    /**
     * Checks a PIN or the PUK; a right one clears its counter, a wrong one counts, and the third
     * wrong one in a row locks it.
     */
    private void verify(String key, char[] pin) throws TokenException {
        sync();
        int tries = tries(key);
        if (tries >= MAX_TRIES) {
            throw new TokenException("CKR_PIN_LOCKED");
        }
        boolean right = pin != null && data.getProperty(key).equals(new String(pin));
        if (right && tries == 0) {
            return;
        }
        data.setProperty(key + "Tries", Integer.toString(right ? 0 : tries + 1));
        save();
        if (!right) {
            throw new TokenException(tries + 1 >= MAX_TRIES ? "CKR_PIN_LOCKED" : "CKR_PIN_INCORRECT");
        }
    }

    private void sync() throws TokenException {
        if (!file.exists()) {
            throw new TokenException("CKR_DEVICE_REMOVED");
        }
        if (file.lastModified() == stamp) {
            return;
        }
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            read.load(in);
        } catch (IOException ex) {
            throw new TokenException("CKR_DEVICE_ERROR");
        }
        if (read.getProperty("label") == null || read.getProperty("pin") == null || read.getProperty("puk") == null) {
            throw new TokenException("CKR_TOKEN_NOT_RECOGNIZED");
        }
        data.clear();
        objects.clear();
        for (String name : read.stringPropertyNames()) {
            if (!name.startsWith("object.")) {
                data.setProperty(name, read.getProperty(name));
            } else if (name.endsWith(".class")) {
                try {
                    long handle = Long.parseLong(name.substring(7, name.length() - 6));
                    objects.put(handle, iaik.pkcs.pkcs11.objects.Object.readFrom(read, "object." + handle + ".", handle));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    throw new TokenException("CKR_TOKEN_NOT_RECOGNIZED");
                }
            }
        }
        stamp = file.lastModified();
    }

    private void save() throws TokenException {
        Properties out = new Properties();
        out.putAll(data);
        for (iaik.pkcs.pkcs11.objects.Object o : objects.values()) {
            o.writeTo(out, "object." + o.getObjectHandle() + ".");
        }
        try (OutputStream os = new FileOutputStream(file)) {
            out.store(os, "soft card");
        } catch (IOException ex) {
            throw new TokenException("CKR_DEVICE_ERROR");
        }
        stamp = file.lastModified();
    }
}
