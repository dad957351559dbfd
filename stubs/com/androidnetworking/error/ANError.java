package com.androidnetworking.error;

/**
 * Stand-in for the form-post client's error: getErrorCode() is the HTTP code (0 without a
 * response), getErrorBody() the response body, or the transport error without a response.
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody) {
        super(errorCode + ": " + errorBody);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
