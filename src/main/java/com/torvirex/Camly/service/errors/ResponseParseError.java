package com.torvirex.Camly.service.errors;

import java.io.IOException;

/**
 * The server's answer could not be parsed.
 */
public class ResponseParseError extends IOException {
    public ResponseParseError() {
        super();
    }

    public ResponseParseError(Throwable cause) {
        super(cause);
    }
}
