// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

    CharArrayAttribute(String type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        text = value == null ? null : new String(value);
    }
}
