/*
 * Stand-in for IAIK-JCE, written from its callers: the authority information access extension
 * (OCSP and CA issuer locations). Decoded by Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;

public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    private final List<AccessDescription> descriptions = new ArrayList<>();

    /** The first description with that access method (e.g. ObjectID.ocsp), or null. */
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        for (AccessDescription ad : descriptions) {
            if (ad.getAccessMethod().equals(accessMethod)) {
                return ad;
            }
        }
        return null;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * A location that is not a URI is passed on as a null URI here, whereas IAIK-JCE keeps every
     * access location as a general name.
     */
    @Override
    public void init(ASN1Encodable value) {
        descriptions.clear();
        for (org.bouncycastle.asn1.x509.AccessDescription ad : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
            GeneralName location = ad.getAccessLocation();
            String uri = location.getTagNo() == GeneralName.uniformResourceIdentifier
                    ? DERIA5String.getInstance(location.getName()).getString() : null;
            descriptions.add(new AccessDescription(new ObjectID(ad.getAccessMethod().getId()), uri));
        }
    }
}
