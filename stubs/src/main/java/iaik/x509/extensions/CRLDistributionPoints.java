/*
 * Stand-in for IAIK-JCE, written from its callers: the CRL distribution points extension, each
 * point with its URI names. Decoded by Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

    private final List<DistributionPoint> points = new ArrayList<>();

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return Collections.enumeration(points);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Encodable value) {
        points.clear();
        // Only URI full names survive here, so relative names, other general names, reasons and
        // the CRL issuer are dropped, whereas IAIK-JCE's distribution points keep them.
        for (org.bouncycastle.asn1.x509.DistributionPoint dp : CRLDistPoint.getInstance(value).getDistributionPoints()) {
            List<String> uris = new ArrayList<>();
            DistributionPointName dpName = dp.getDistributionPoint();
            if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName gn : GeneralNames.getInstance(dpName.getName()).getNames()) {
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        uris.add(DERIA5String.getInstance(gn.getName()).getString());
                    }
                }
            }
            points.add(new DistributionPoint(uris));
        }
    }
}
