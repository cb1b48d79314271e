// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

/**
 * A snapshot of the card's state.
 */
public class TokenInfo {

    private final String label;
    private final String serialNumber;
    private final boolean userPinLocked;
    private final boolean soPinLocked;
    private final long totalMemory;
    private final long usedPrivateMemory;
    private final long usedPublicMemory;

    TokenInfo(String label, String serialNumber, boolean userPinLocked, boolean soPinLocked, long totalMemory,
            long usedPrivateMemory, long usedPublicMemory) {
        this.label = label;
        this.serialNumber = serialNumber;
        this.userPinLocked = userPinLocked;
        this.soPinLocked = soPinLocked;
        this.totalMemory = totalMemory;
        this.usedPrivateMemory = usedPrivateMemory;
        this.usedPublicMemory = usedPublicMemory;
    }

    public String getLabel() {
        return label;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Fixed at 1.0 in this stub; IAIK reports the token's own hardware version.
     */
    public Version getHardwareVersion() {
        return new Version(1, 0);
    }

    public boolean isUserPinLocked() {
        return userPinLocked;
    }

    public boolean isSoPinLocked() {
        return soPinLocked;
    }

    public long getTotalPrivateMemory() {
        return totalMemory;
    }

    public long getFreePrivateMemory() {
        return totalMemory - usedPrivateMemory;
    }

    /**
     * The same card total as the private one here; PKCS#11 reports public and private totals
     * separately.
     */
    public long getTotalPublicMemory() {
        return totalMemory;
    }

    public long getFreePublicMemory() {
        return totalMemory - usedPublicMemory;
    }
}
