// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    BooleanAttribute(String type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        text = value == null ? null : value.toString();
    }

    public Boolean getBooleanValue() {
        return text == null ? null : Boolean.valueOf(text);
    }
}
