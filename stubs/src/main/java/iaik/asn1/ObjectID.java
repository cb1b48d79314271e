/*
 * Stand-in for IAIK-JCE, written from its callers: an ASN.1 object identifier in dotted form, with the
 * constants the project uses. The encoding work is left to Bouncy Castle by the classes that use it.
 */
package iaik.asn1;

import java.io.Serializable;

public class ObjectID implements Serializable {

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "organization");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnit");
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
    public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2", "caIssuers");

    private final String id;
    private final String name;

    public ObjectID(String id) {
        this(id, null);
    }

    public ObjectID(String id, String name) {
        // Let Bouncy Castle reject an identifier that is not a valid dotted OID.
        this.id = new org.bouncycastle.asn1.ASN1ObjectIdentifier(id).getId();
        this.name = name;
    }

    /** The dotted identifier, e.g. "2.5.29.32". */
    public String getID() {
        return id;
    }

    /** The registered short name, or the dotted identifier when it has none. */
    public String getName() {
        return name != null ? name : id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectID && id.equals(((ObjectID) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
