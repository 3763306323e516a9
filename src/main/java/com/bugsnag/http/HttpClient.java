/*
 * Sends an HTTP POST with a body streamed from an InputStream. The String and JSONObject overloads
 * turn their body into UTF-8 bytes and pass it to the stream version, with JSON sent as
 * "application/json". A status outside 2xx becomes BadResponseException, and an IOException is
 * wrapped in NetworkException naming the destination. The finally block closes a stream left open
 * and disconnects the connection.
 */
package com.bugsnag.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpClient {

    public static void post(String destination, InputStream body) throws NetworkException {
        post(destination, body, "application/json");
    }

    public static void post(String destination, InputStream body, String
            contentType) throws NetworkException {
        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            URL url = new URL(destination);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);

            // A chunk length of 0 asks HttpURLConnection for its default chunk size, so the body
            // length need not be known before sending.
            connection.setChunkedStreamingMode(0);

            if (contentType != null) {
                connection.addRequestProperty("Content-Type", contentType);
            }

            os = connection.getOutputStream();

            byte[] data = new byte[1024];
            int count;
            // Copies the body in 1024-byte reads until read returns -1, writing only the count
            // actually read each time.
            while ((count = body.read(data)) != -1) {
                os.write(data, 0, count);
            }
            // Closing here and then nulling os keeps the finally block from closing the stream a
            // second time.
            os.close();
            os = null;

            int statusCode = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 302
            // gives 3 and 404 gives 4, and both throw.
            boolean deliveredToBugsnag = statusCode / 100 == 2;
            if (!deliveredToBugsnag) {
                throw new BadResponseException(destination, statusCode);
            }
        } catch (IOException e) {
            throw new NetworkException(String.format("Network error when posting to %s",
                    destination), e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void post(String destination, String body, String contentType) throws
            NetworkException, UnsupportedEncodingException {
        post(destination, new ByteArrayInputStream(body.getBytes("UTF-8")), contentType);
    }

    public static void post(String destination, JSONObject body) throws NetworkException,
            UnsupportedEncodingException {
        String bodyAsString = body.toString();
        post(destination, bodyAsString, "application/json");
    }
}
