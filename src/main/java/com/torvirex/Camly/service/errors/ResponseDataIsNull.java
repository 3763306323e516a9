/*
 * Distinct IOException subtype with the standard message and cause constructors, so catch blocks
 * can handle it apart from other I/O errors.
 */
package com.torvirex.Camly.service.errors;

import java.io.IOException;

public class ResponseDataIsNull extends IOException {
    public ResponseDataIsNull() {
    }

    public ResponseDataIsNull(String s) {
        super(s);
    }

    public ResponseDataIsNull(String s, Throwable ex) {
        super(s, ex);
    }

    public ResponseDataIsNull(Throwable cause) {
        super(cause);
    }
}
