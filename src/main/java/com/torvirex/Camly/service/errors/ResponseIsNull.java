/*
 * Plain IOException subclass that adds no state; it exists only as a separate type that catch
 * blocks can single out.
 */
package com.torvirex.Camly.service.errors;

import java.io.IOException;

public class ResponseIsNull extends IOException {
    public ResponseIsNull() {
    }

    public ResponseIsNull(String s) {
        super(s);
    }

    public ResponseIsNull(String s, Throwable ex) {
        super(s, ex);
    }

    public ResponseIsNull(Throwable cause) {
        super(cause);
    }
}
