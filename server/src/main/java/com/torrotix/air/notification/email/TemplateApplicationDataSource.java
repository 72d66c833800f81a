/*
 * Wraps an InputStream that is already open as a read-only DataSource, so rendered template text
 * can become mail content with an explicit content type and charset. Every getInputStream call
 * returns the same stream object, so a second reader gets only what the first one left unread.
 * Asking for an output stream throws.
 */
package com.torrotix.air.notification.email;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class TemplateApplicationDataSource implements DataSource {
    private ContentType contentType;

    private InputStream inputStream;

    public TemplateApplicationDataSource(InputStream inputStream, String contentType, String encoding) {
        this.inputStream = inputStream;

        try {
            this.contentType = new ContentType(contentType);
        }
        catch (ParseException e) {
            // A content type that fails to parse becomes an unchecked IllegalArgumentException
            // that carries only the parameter name, and the ParseException is not attached.
            throw new IllegalArgumentException("contentType");
        }

        /*
         * since we've set the content type, we must set the text encoding
         * else we'll get the default which is us-ascii 
         */
        this.contentType.setParameter("charset", encoding);
    }

    public String getContentType() {
        return contentType.toString();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return "Velocity Template";
    }

    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException();
    }

    public ContentType getContentTypeObject() {
        return contentType;
    }
}
