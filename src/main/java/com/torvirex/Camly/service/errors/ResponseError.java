package com.torvirex.Camly.service.errors;

import java.io.IOException;

/**
 * An error the server reported in the answer's error field, with its code.
 */
public class ResponseError extends IOException {
    private final int code;

    public ResponseError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
