package com.torrotix.air.notification.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Read-only DataSource over a file, opened only when the content is first asked for.
 */
public class WrappedFileDataSource implements DataSource {
    private File sourceFile;

    private ContentType contentType;

    public WrappedFileDataSource(File sourceFile, String contentType, String encoding) {
        // Nothing is checked about the file here; a missing file shows up as an IOException from
        // getInputStream.
        this.sourceFile = sourceFile;

        try {
            this.contentType = new ContentType(contentType);
        }
        catch (ParseException e) {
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

    /**
     * A new stream on every call, as DataSource requires, positioned at the start of the file.
     * Closing it is left to the reader.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(sourceFile);
    }

    public String getName() {
        // The same fixed name is returned whatever the file is called.
        return "Velocity Template Result";
    }

    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException();
    }

    public ContentType getContentTypeObject() {
        return contentType;
    }
}
