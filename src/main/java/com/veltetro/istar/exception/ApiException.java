/*
 * Unchecked exception carrying a request's failure code; AsyncRequest catches it and reports the
 * code to its callback in place of a result.
 */
package com.veltetro.istar.exception;

/**
 * A failed server request. The code is the HTTP status, or 4006 for a timeout and 405 for any
 * other I/O failure (the codes ServiceActivity.showErrorToast tells apart).
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code) {
        super("request failed, code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
