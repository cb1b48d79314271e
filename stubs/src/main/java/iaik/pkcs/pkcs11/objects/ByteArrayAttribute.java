// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

import java.util.Base64;

/**
 * Bytes, kept as Base64 text.
 */
public class ByteArrayAttribute extends Attribute {

    ByteArrayAttribute(String type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        text = value == null ? null : Base64.getEncoder().encodeToString(value);
    }

    public byte[] getByteArrayValue() {
        return text == null ? null : Base64.getDecoder().decode(text);
    }

    @Override
    int size() {
        return text == null ? 0 : text.length() * 3 / 4;
    }
}
