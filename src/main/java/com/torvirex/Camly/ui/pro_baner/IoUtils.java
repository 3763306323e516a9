/*
 * Copies bytes into a file, either from an HTTP(S) url or from another file. Both paths stream
 * through write, which makes any missing parent folders and overwrites the target.
 */
package com.torvirex.Camly.ui.pro_baner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File helpers of the banner image cache.
 */
public class IoUtils {

    /**
     * In milliseconds, so 20 s for connecting and 20 s for each read.
     */
    private static final int TIMEOUT = 20000;

    /** Writes what the url serves to path; throws on any answer other than 2xx. */
    public static void downloadFile(String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // getResponseCode sends the request. An answer such as 304 or 404 throws before any
            // file is opened, so the target is left untouched.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                write(in, path);
            }
        } finally {
            // Runs on success and on every thrown error, including the status check.
            connection.disconnect();
        }
    }

    public static void copy(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            write(in, to);
        }
    }

    private static void write(InputStream in, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read may fill less than the 8 KiB buffer, so only the bytes it returned are written;
            // -1 marks the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
