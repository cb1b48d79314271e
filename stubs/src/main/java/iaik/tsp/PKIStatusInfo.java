/*
 * Stand-in for the IAIK TSP library (iaik.tsp.PKIStatusInfo), written from its callers: the status of
 * a time-stamp response as Bouncy Castle decodes it.
 */
package iaik.tsp;

public class PKIStatusInfo {

    private final PKIFailureInfo failureInfo;

    PKIStatusInfo(int failureBits) {
        this.failureInfo = new PKIFailureInfo(failureBits);
    }

    /** @return the failure bits, 0 when the response gives none */
    public PKIFailureInfo getPKIFailureInfo() {
        return failureInfo;
    }
}
