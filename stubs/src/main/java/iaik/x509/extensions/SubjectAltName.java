/*
 * Stand-in for IAIK-JCE, written from its callers: the subject alternative name extension, a type
 * that a certificate request may carry; no caller reads or writes its value.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class SubjectAltName extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
