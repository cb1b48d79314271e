// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * A PKCS#11 object: its Java class is its object class, its attributes are named by PKCS#11 type.
 * The soft card stores it as "class" plus one text entry per present attribute.
 */
public class Object {

    private final Map<String, Attribute> attributes = new LinkedHashMap<>();
    private long objectHandle = -1;

    <A extends Attribute> A add(A attribute) {
        attributes.put(attribute.type, attribute);
        return attribute;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    /**
     * Writes class and present attributes under prefix (e.g. "object.3.").
     */
    public void writeTo(Properties target, String prefix) {
        target.setProperty(prefix + "class", getClass().getSimpleName());
        for (Attribute a : attributes.values()) {
            if (a.isPresent()) {
                target.setProperty(prefix + a.type, a.text);
            }
        }
    }

    public static Object readFrom(Properties source, String prefix, long handle) throws ReflectiveOperationException {
        String cls = source.getProperty(prefix + "class");
        Object object = (Object) Class.forName(Object.class.getPackage().getName() + "." + cls).getDeclaredConstructor().newInstance();
        for (Attribute a : object.attributes.values()) {
            a.text = source.getProperty(prefix + a.type);
        }
        object.objectHandle = handle;
        return object;
    }

    /**
     * True when this object is of the template's class and has every attribute the template sets.
     */
    public boolean matches(Object template) {
        if (template == null) {
            return true;
        }
        if (!template.getClass().isInstance(this)) {
            return false;
        }
        for (Attribute a : template.attributes.values()) {
            if (a.isPresent() && !Objects.equals(a.text, attributes.get(a.type).text)) {
                return false;
            }
        }
        return true;
    }

    public Object copy(long handle) {
        Properties p = new Properties();
        writeTo(p, "");
        try {
            return readFrom(p, "", handle);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Bytes the object takes on the card.
     */
    public int size() {
        int size = 0;
        for (Attribute a : attributes.values()) {
            size += a.size();
        }
        return size;
    }

    /**
     * Private objects are seen only after a user login; keys are private unless told otherwise.
     */
    public boolean isPrivateObject() {
        return false;
    }
}
