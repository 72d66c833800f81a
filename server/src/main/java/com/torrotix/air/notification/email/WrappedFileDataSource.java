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

    private InputStream inputStream;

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
     * Opened on the first call; later calls return the same stream, positioned wherever the
     * earlier reader stopped. Closing it is left to the reader.
     */
    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new FileInputStream(sourceFile); 
        }

        return inputStream;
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
