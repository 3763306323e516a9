/*
 * Wraps an InputStream, forwards every call to it and counts the bytes consumed. After
 * construction and after each read, skip or reset, it logs the running count against a total taken
 * at construction.
 */
package com.torvirex.Camly.ui.share;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SimpleStream extends InputStream{
    private InputStream stream;
    private long readed;
    private long total;

    public SimpleStream(InputStream stream) {
        this.stream = stream;

        try {
            // available() estimates bytes readable without blocking, so total can differ from the
            // real stream length. An IOException leaves total at 0.
            total = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyRead();
    }

    private void notifyRead(){

        Log.e("read", "readed=" + readed + " total=" + total);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        int res = stream.read();
        // End of stream (-1) is not counted as a byte.
        if (res != -1) readed++;
        notifyRead();
        return res;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int res = stream.read(buffer, byteOffset, byteCount);
        if (res > 0) readed += res;
        notifyRead();
        return res;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int res = stream.read(buffer);
        if (res > 0) readed += res;
        notifyRead();
        return res;
    }

    @Override
    public synchronized void reset() throws IOException {
        readed = 0;
        stream.reset();
        notifyRead();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long res = stream.skip(byteCount);
        // The actual skipped count is added, which can be less than requested or 0.
        readed += res;
        notifyRead();
        return res;
    }
}
