// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

/**
 * Module information of the soft card module.
 */
public class Info {

    public Version getLibraryVersion() {
        return new Version(1, 0);
    }

    public String getLibraryDescription() {
        return "Soft card module (card files)";
    }

    public Version getCryptokiVersion() {
        return new Version(2, 20);
    }
}
