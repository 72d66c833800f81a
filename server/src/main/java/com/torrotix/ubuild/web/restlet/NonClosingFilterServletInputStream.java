package com.torrotix.ubuild.web.restlet;

import com.torrotix.ubuild.web.util.FilterServletInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A subclass of FilterServletInputStream that overrides the close() method
 * so that it does not close the underlying ServletInputStream.
 */
class NonClosingFilterServletInputStream extends FilterServletInputStream {
    public NonClosingFilterServletInputStream(ServletInputStream wrapped) {
        super(wrapped);
    }

    @Override
    public void close() throws IOException {
        // Do nothing.  We don't want to close the wrapped stream.
    }
}
