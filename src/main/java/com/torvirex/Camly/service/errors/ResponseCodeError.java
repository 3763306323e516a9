/*
 * IOException that carries an integer status code alongside the usual message and cause; callers
 * read the code back with getStatusCode.
 */
package com.torvirex.Camly.service.errors;

import java.io.IOException;

public class ResponseCodeError extends IOException {

    /**
     * Left at 0 by the no-argument constructor.
     */
    private int statusCode;
    public ResponseCodeError() {
        super();
    }

    public ResponseCodeError(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public ResponseCodeError(int statusCode, String s) {
        super(s);
        this.statusCode = statusCode;
    }

    public ResponseCodeError(int statusCode, String s, Throwable ex) {
        super(s, ex);
        this.statusCode = statusCode;
    }

    public ResponseCodeError(int statusCode, Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
