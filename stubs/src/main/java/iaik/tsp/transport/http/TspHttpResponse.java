/*
 * Stand-in for the IAIK TSP library (iaik.tsp.transport.http.TspHttpResponse), written from its
 * callers: what TspHttpClient got back, either a time-stamp response or an HTTP-level error.
 */
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {

    private final TimeStampResp response;
    private final String errorMsg;

    TspHttpResponse(TimeStampResp response, String errorMsg) {
        this.response = response;
        this.errorMsg = errorMsg;
    }

    public boolean isErrorResponse() {
        return response == null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public TimeStampResp getTimeStampResp() {
        return response;
    }
}
