// Stand-in for the IAIK PKCS#11 wrapper, written from its callers. There is no native module behind
// it: a soft card on the JDK stands in for reader and card.
//
// The module path names a folder of card files. Each file named "*.card" is the card in one slot
// (slot id from the file name), present while the file exists. A card file is a java.util.Properties
// file:
//
//   label=My card        card label (shown by the program)
//   serial=0001          serial number
//   pin=1234             user PIN, 4 to 16 characters
//   puk=12345678         SO PIN (PUK), used to unlock the user PIN
//   memory=65536         optional: bytes for public objects and again for private objects
//
// The card writes back pinTries / pukTries (three wrong in a row lock it) and the objects a session
// creates, as object.<handle>.class and object.<handle>.CKA_* entries (byte values in Base64).
// Start the program with -Dpkcs11.drivers=<folder>.
package iaik.pkcs.pkcs11;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Module {

    private static final Map<String, Module> modules = new HashMap<>();

    private final File folder;
    private final Map<Long, Slot> slots = new HashMap<>();
    private boolean initialized;

    private Module(File folder) {
        this.folder = folder;
    }

    /**
     * One Module per path, so all users of a path share its cards and login state.
     */
    public static synchronized Module getInstance(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Not a folder of card files: " + path);
        }
        Module module = modules.get(path);
        if (module == null) {
            module = new Module(new File(path));
            modules.put(path, module);
        }
        return module;
    }

    public synchronized void initialize(Object initArgs) throws TokenException {
        if (initialized) {
            throw new TokenException("CKR_CRYPTOKI_ALREADY_INITIALIZED");
        }
        initialized = true;
    }

    /**
     * Ends the module: sessions and logins end, and the cards are read again from their files after
     * the next initialize.
     */
    public synchronized void finalize(Object args) throws TokenException {
        checkInitialized();
        for (Slot slot : slots.values()) {
            slot.eject();
        }
        slots.clear();
        initialized = false;
    }

    public synchronized Info getInfo() throws TokenException {
        checkInitialized();
        return new Info();
    }

    /**
     * The slots of the card files now in the folder; a slot exists only while its card does, so
     * tokenPresent makes no difference.
     */
    public synchronized Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        checkInitialized();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".card"));
        List<Slot> result = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                long id = f.getName().hashCode() & 0x7fffffffL;
                result.add(slots.computeIfAbsent(id, k -> new Slot(this, k, f)));
            }
        }
        return result.toArray(new Slot[0]);
    }

    private void checkInitialized() throws TokenException {
        if (!initialized) {
            throw new TokenException("CKR_CRYPTOKI_NOT_INITIALIZED");
        }
    }
}
