/*
 * Stand-in for IAIK-JCE, written from its callers: the certificate policies extension (policy
 * identifiers only; qualifiers are not kept). Decoded by Bouncy Castle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;

public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

    private PolicyInformation[] policies = new PolicyInformation[0];

    public PolicyInformation[] getPolicyInformation() {
        return policies.clone();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Encodable value) {
        org.bouncycastle.asn1.x509.PolicyInformation[] bc =
                org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
        policies = new PolicyInformation[bc.length];
        for (int i = 0; i < bc.length; i++) {
            policies[i] = new PolicyInformation(new ObjectID(bc[i].getPolicyIdentifier().getId()));
        }
    }
}
