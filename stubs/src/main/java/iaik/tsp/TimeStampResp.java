/*
 * Stand-in for the IAIK TSP library (iaik.tsp.TimeStampResp), written from its callers: an RFC 3161
 * time-stamp response, decoded by Bouncy Castle.
 */
package iaik.tsp;

import iaik.asn1.CodingException;

import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResp {

    private final TimeStampResponse response;

    public TimeStampResp(byte[] encoded) throws CodingException {
        try {
            response = new TimeStampResponse(encoded);
        } catch (Exception ex) {
            throw new CodingException("Invalid time-stamp response: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return the token, or null when the server granted none
     */
    public TimeStampToken getTimeStampToken() {
        return response.getTimeStampToken() == null ? null : new TimeStampToken(response.getTimeStampToken());
    }

    public PKIStatusInfo getPKIStatusInfo() {
        return new PKIStatusInfo(response.getFailInfo() == null ? 0 : response.getFailInfo().intValue());
    }

    /** The response as Bouncy Castle reads it, for the transport's checks. */
    public TimeStampResponse toBouncyCastle() {
        return response;
    }
}
