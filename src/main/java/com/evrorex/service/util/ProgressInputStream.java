package com.evrorex.service.util;

import com.evrorex.ui.listeners.ProgressListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a download and reports the percentage done to a listener, once for
 * each whole percent reached. With an unknown total (-1 or 0), or no listener, nothing is
 * reported.
 */
public class ProgressInputStream extends FilterInputStream {

    private final long totalBytes;
    private final ProgressListener listener;
    private long bytesRead = 0;
    private int lastPercent = -1;

    public ProgressInputStream(InputStream in, long totalBytes, ProgressListener listener) {
        super(in);
        this.totalBytes = totalBytes;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            count(skipped);
        }
        return skipped;
    }

    /**
     * Marks are not supported, so counted bytes are never read twice.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    private void count(long n) {
        bytesRead += n;
        if (listener != null && totalBytes > 0) {
            int percent = (int) Math.min(100, bytesRead * 100 / totalBytes);
            if (percent != lastPercent) {
                lastPercent = percent;
                listener.progressUpdate(percent);
            }
        }
    }
}
