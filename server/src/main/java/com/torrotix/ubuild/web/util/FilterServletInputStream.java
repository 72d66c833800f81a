/*
 * Base class for servlet input streams that change how reading works. Each method, including the
 * non-blocking isFinished, isReady and setReadListener, forwards to the wrapped stream.
 */
package com.torrotix.ubuild.web.util;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A ServletInputStream that passes every call to the stream it wraps; subclasses override the
 * calls they change.
 */
public class FilterServletInputStream extends ServletInputStream {
    /**
     * The wrapped stream; subclasses read through it directly.
     */
    protected final ServletInputStream in;

    public FilterServletInputStream(ServletInputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Bulk reads go straight to the wrapped stream rather than through read(), so a subclass
        // that changes read() must also override this method and readLine for its change to reach
        // them.
        return in.read(b, off, len);
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        return in.readLine(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public boolean isFinished() {
        return in.isFinished();
    }

    @Override
    public boolean isReady() {
        return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        // The listener is registered on the wrapped stream, so its callbacks follow that stream's
        // readiness.
        in.setReadListener(readListener);
    }
}
