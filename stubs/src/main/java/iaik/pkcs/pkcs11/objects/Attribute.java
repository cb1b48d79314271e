// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

/**
 * One attribute of a card object, named by its PKCS#11 type (e.g. "CKA_LABEL"). The value is kept
 * in the text form the card file stores; the subclasses give it its type.
 */
public class Attribute {

    final String type;
    String text;

    Attribute(String type) {
        this.type = type;
    }

    public boolean isPresent() {
        return text != null;
    }

    /**
     * Bytes the value takes on the card.
     */
    int size() {
        return text == null ? 0 : text.length();
    }

    @Override
    public String toString() {
        return text == null ? "<not present>" : text;
    }
}
