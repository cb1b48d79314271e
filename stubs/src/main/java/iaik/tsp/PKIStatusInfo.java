/*
 * Stand-in for the IAIK TSP library (iaik.tsp.PKIStatusInfo), written from its callers: the status of
 * a time-stamp response as Bouncy Castle decodes it.
 */
package iaik.tsp;

public class PKIStatusInfo {

    private final int status;
    private final String statusString;
    private final PKIFailureInfo failureInfo;

    PKIStatusInfo(int status, String statusString, int failureBits) {
        this.status = status;
        this.statusString = statusString;
        this.failureInfo = new PKIFailureInfo(failureBits);
    }

    /** @return the RFC 3161 PKIStatus: 0 granted, 1 granted with modifications, 2 rejection, ... */
    public int getStatus() {
        return status;
    }

    /** @return the failure bits, 0 when the response gives none */
    public PKIFailureInfo getPKIFailureInfo() {
        return failureInfo;
    }

    @Override
    public String toString() {
        return "status " + status + (statusString == null ? "" : " (" + statusString + ")") + ", failure " + failureInfo;
    }
}
