package com.torvirex.Camly.utils.biling;

/**
 * Thrown by Base64.decode on input that is not Base64 (part of the in-app billing helper package).
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
