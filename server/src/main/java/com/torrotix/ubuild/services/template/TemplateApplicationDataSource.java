package com.torrotix.ubuild.services.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * DataSource implementation for TemplateApplications.
 */
public class TemplateApplicationDataSource implements DataSource {
    private ContentType contentType;
    private InputStream inputStream;

    /**
     * Constructor for TemplateApplicationDataSource.
     *
     * @param newInputStream
     * @param newContentType
     * @param charset
     */
    public TemplateApplicationDataSource
        (InputStream newInputStream, String newContentType, String charset) {
        super();

        inputStream = newInputStream;

        try {
            // A type that cannot be parsed becomes an IllegalArgumentException, without the parse
            // cause.
            contentType = new ContentType(newContentType);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("contentType");
        }

        // Overrides any charset already in the type. "text/html; charset=UTF-8" with "US-ASCII"
        // gives "text/html; charset=US-ASCII".
        contentType.setParameter("charset", charset);
    }

    /**
     * @return the content Type of the underlying data.
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
        return contentType.toString();
    }

    /**
     * @return the InputStream representing the data.
     * @throws IOException if an exception occurs accessing the InputStream.
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        // The same stream is returned on every call, so its data can be read only once.
        return inputStream;
    }

    /**
     * @return the name for this DataSource.
     * @see javax.activation.DataSource#getName()
     */
    public String getName() {
        return "Velocity Template";
    }

    /**
     * @return an OutputStream that the client can write data in the template.
     * This method is not implemented.
     * @throws IOException if an exception occurs.
     * @see javax.activation.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        // This data source is read-only.
        throw new UnsupportedOperationException();
    }

    /**
     * @return a ContentType representing the content type of this data source.
     */
    public ContentType getContentTypeObject() {
        return contentType;
    }

}
