/*
 * Stand-in for the IAIK TSP library (iaik.tsp.PKIFailureInfo), written from its callers: the
 * failure bits of a refused time-stamp request (RFC 3161 PKIFailureInfo).
 */
package iaik.tsp;

import java.util.StringJoiner;

public class PKIFailureInfo {

    /** RFC 4210 PKIFailureInfo bit names, by bit number. */
    private static final String[] NAMES = {"badAlg", "badMessageCheck", "badRequest", "badTime", "badCertId",
        "badDataFormat", "wrongAuthority", "incorrectData", "missingTimeStamp", "badPOP", "certRevoked",
        "certConfirmed", "wrongIntegrity", "badRecipientNonce", "timeNotAvailable", "unacceptedPolicy",
        "unacceptedExtension", "addInfoNotAvailable", "badSenderNonce", "badCertTemplate", "signerNotTrusted",
        "transactionIdInUse", "unsupportedVersion", "notAuthorized", "systemUnavail", "systemFailure",
        "duplicateCertReq"};

    private final int bits;

    PKIFailureInfo(int bits) {
        this.bits = bits;
    }

    /** @return the names of the failure bits set, e.g. "badAlg" */
    public String getFailureInfo() {
        // Bouncy Castle gives the bits of the DER bit string: bit n is 1 << (7 - n % 8) in byte n / 8.
        StringJoiner names = new StringJoiner(", ");
        for (int n = 0; n < NAMES.length; n++) {
            int mask = (1 << (7 - n % 8)) << (8 * (n / 8));
            if ((bits & mask) != 0) {
                names.add(NAMES[n]);
            }
        }
        return names.length() == 0 ? "no failure information" : names.toString();
    }
}
