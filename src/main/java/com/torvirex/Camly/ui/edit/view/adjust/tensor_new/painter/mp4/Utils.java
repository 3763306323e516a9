/*
 * Byte-level helpers for the MP4 code: unsigned byte and char conversion, array copying,
 * big-endian size encoding and reading a whole stream into memory.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.mp4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static char[] bytesToChar(byte[] bytes){
        char[] chars = new char[bytes.length];

        for(int i = 0; i < bytes.length; i++){
            // Masking with 0xFF keeps bytes 0x80 to 0xFF as values 128 to 255 instead of negative
            // numbers.
            chars[i] = (char)(bytes[i] & 0xFF);
        }
        return chars;
    }

    public static byte[] charsToBytes(char[] chars){
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Keeps only the low eight bits of each char.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * Writes src into dest starting at pos; dest needs room for pos plus src.length bytes, or an
     * ArrayIndexOutOfBoundsException is thrown partway through.
     */
    public static void copy(byte[] src, byte[] dest, int pos){
        for (int i = 0; i < src.length; i++) {
            dest[i + pos] = src[i];
        }
    }

    /**
     * Big-endian, low 32 bits only: 300 becomes 00 00 01 2C.
     */
    public static byte[] lengthToBytes(long length){
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (length & 0xFF);
        bytes[2] = (byte) ((length >> 8) & 0xFF);
        bytes[1] = (byte) ((length >> 16) & 0xFF);
        bytes[0] = (byte) ((length >> 24) & 0xFF);

        return bytes;
    }

    public static byte[] lengthToBytes8(long length){
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (length & 0xFF);
        bytes[6] = (byte) ((length >> 8) & 0xFF);
        bytes[5] = (byte) ((length >> 16) & 0xFF);
        bytes[4] = (byte) ((length >> 24) & 0xFF);
        bytes[3] = (byte) ((length >> 32) & 0xFF);
        bytes[2] = (byte) ((length >> 40) & 0xFF);
        bytes[1] = (byte) ((length >> 48) & 0xFF);
        bytes[0] = (byte) ((length >> 56) & 0xFF);

        return bytes;
    }

    /**
     * Reads in 4 KiB chunks until the stream reports its end, so the whole content must fit in
     * memory.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            int nRead;
            byte[] data = new byte[4 * 1024];

            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }finally {
            buffer.close();
        }

    }

}
