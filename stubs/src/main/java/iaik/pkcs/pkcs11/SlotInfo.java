// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

public class SlotInfo {

    private final String description;
    private final boolean tokenPresent;

    SlotInfo(String description, boolean tokenPresent) {
        this.description = description;
        this.tokenPresent = tokenPresent;
    }

    public String getSlotDescription() {
        return description;
    }

    public boolean isTokenPresent() {
        return tokenPresent;
    }
}
