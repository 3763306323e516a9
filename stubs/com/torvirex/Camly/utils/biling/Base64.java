package com.torvirex.Camly.utils.biling;

/**
 * Base64 decoding of the in-app billing helper package, on the JDK's decoder.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
