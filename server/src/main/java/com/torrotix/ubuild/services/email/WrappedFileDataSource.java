/*
 * Supplies a file's bytes to JavaMail as a read-only DataSource whose content type is parsed once
 * at construction, with an optional charset parameter added.
 */
package com.torrotix.ubuild.services.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class WrappedFileDataSource implements DataSource {
    private File sourceFile;
    private ContentType contentType;

    public WrappedFileDataSource(File sourceFile, String contentType, String encoding) {
        this.sourceFile = sourceFile;
        try {
            // An unparseable content type is reported as an IllegalArgumentException naming the
            // argument.
            this.contentType = new ContentType(contentType);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("contentType");
        }
        if (encoding != null) {
            // Example: "text/html" with encoding "UTF-8" reports "text/html; charset=UTF-8"; a
            // null encoding keeps the type as given.
            this.contentType.setParameter("charset", encoding);
        }
    }

    @Override
    public String getContentType() {
        return contentType.toString();
    }

    /**
     * Returns the live object, so changing its parameters also changes what getContentType
     * reports.
     */
    public ContentType getContentTypeParam() {
        return contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new stream on every call, as DataSource requires, so a second reader starts at the
        // beginning. Each reader closes its own stream.
        return new FileInputStream(this.sourceFile);
    }

    @Override
    public String getName() {
        return "Velocity Template Result";
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writing through this source is not possible.
        throw new UnsupportedOperationException();
    }

    public ContentType getContentTypeObject() {
        return this.contentType;
    }
}
