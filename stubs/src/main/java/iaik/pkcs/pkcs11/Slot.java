// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

import java.io.File;

/**
 * The slot of one card file; its token is there while the file exists.
 */
public class Slot {

    private final Module module;
    private final long slotId;
    private final File file;
    private Token token;

    Slot(Module module, long slotId, File file) {
        this.module = module;
        this.slotId = slotId;
        this.file = file;
    }

    public long getSlotID() {
        return slotId;
    }

    public Module getModule() {
        return module;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo("Soft card reader " + file.getName(), file.exists());
    }

    /**
     * The token in this slot, or null when the card file is gone.
     */
    public synchronized Token getToken() throws TokenException {
        if (!file.exists()) {
            eject();
        } else if (token == null) {
            token = new Token(file);
        }
        return token;
    }

    synchronized void eject() {
        if (token != null) {
            token.closeAllSessions();
            token = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Slot && ((Slot) obj).module == module && ((Slot) obj).slotId == slotId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(slotId);
    }
}
