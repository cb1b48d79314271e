/*
 * Stand-in for IAIK-JCE, written from its callers: one entry of an authority information access
 * extension (access method and, when it is a URI, its location).
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AccessDescription {

    private final ObjectID accessMethod;
    private final String uri;

    public AccessDescription(ObjectID accessMethod, String uri) {
        this.accessMethod = accessMethod;
        this.uri = uri;
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    /** The access location when it is a URI, otherwise null. */
    public String getUriAccessLocation() {
        return uri;
    }
}
