/*
 * Stand-in for IAIK-JCE, written from its callers: one entry of a certificate policies extension.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

    private final ObjectID policyIdentifier;

    public PolicyInformation(ObjectID policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }
}
