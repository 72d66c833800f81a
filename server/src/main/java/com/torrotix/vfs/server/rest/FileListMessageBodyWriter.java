/*
 * Serializes a list of files into the v1 vfs media type for JAX-RS responses. isWriteable accepts
 * only a List<File> generic type with exactly that media type. writeTo then encodes each file in
 * list order with FileTransferCodec, going through gzip when an Accept-Encoding header value is
 * gzip. A null entry, or a file that cannot be opened, is encoded with a null stream and length
 * zero, so the output keeps one record per list position. requestHeaders is injected by the JAX-RS
 * runtime and read by isUseCompression.
 */
package com.torrotix.vfs.server.rest;

import com.sun.jersey.api.client.GenericType;
import com.torrotix.vfs.common.FileTransferCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(FileListMessageBodyWriter.V1_TYPE_STRING)
public class FileListMessageBodyWriter implements MessageBodyWriter<List<File>> {

    static final String V1_TYPE_STRING = "application/x-torrotix.vfs.v1";

    private static final MediaType V1_TYPE = MediaType.valueOf(V1_TYPE_STRING);

    @Context
    HttpHeaders requestHeaders;

    /**
     * @see javax.ws.rs.ext.MessageBodyWriter#getSize(Object, Class, Type, Annotation[],
     *      MediaType)
     */
    public long getSize(List<File> fileList, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // A return of -1 tells the runtime the length is unknown, since the body is streamed and
        // may be compressed.
        return -1;
    }

    /**
     * @see javax.ws.rs.ext.MessageBodyWriter#isWriteable(Class, Type, Annotation[],
     *      MediaType)
     */
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // The anonymous subclass captures List<File> as a full generic Type, so the equals check
        // rejects lists of other element types.
        GenericType<List<File>> typeToken = new GenericType<List<File>>() {
        };
        return 
                List.class.isAssignableFrom(type) &&
                typeToken.getType().equals(genericType) &&
                mediaType.equals(V1_TYPE);
    }

    /**
     * @see javax.ws.rs.ext.MessageBodyWriter#writeTo(Object, Class, Type, Annotation[],
     *      MediaType, MultivaluedMap, OutputStream)
     */
    public void writeTo(List<File> fileList, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
    throws IOException, WebApplicationException {

        boolean gzip = isUseCompression();
        
        if (gzip) {
            // The header is set before any body bytes are written, while response headers can
            // still change.
            responseHeaders.putSingle("Content-Encoding", "gzip");
            entityStream = new GZIPOutputStream(entityStream) {
                {
                    // Level 1 favours speed over compression ratio; this initializer runs after
                    // the GZIPOutputStream constructor has created def.
                    def.setLevel(1);
                }
            };
        }

        for (File file : fileList) {
            long length = 0;
            FileInputStream fileStream = null;
            if (file != null) {
                try {
                    fileStream = new FileInputStream(file);
                    // The length is read only after the file opened, so a missing file keeps
                    // length zero to match its null stream.
                    length = file.length();
                }
                catch (FileNotFoundException swallow) {
                    // Ignore, just continue as if it was null.
                }
            }
            try {
                FileTransferCodec codec = new FileTransferCodec();
                codec.encode(entityStream, fileStream, length);
            }
            finally {
                if (fileStream != null) {
                    fileStream.close();
                }
            }
        }
        
        // finish writes the gzip trailer without closing the container's underlying stream.
        if (gzip) {
            ((GZIPOutputStream) entityStream).finish();
        }
    }

    private boolean isUseCompression() {
        boolean result = false;
        
        // Each header value is compared whole against gzip; any value that is not exactly gzip
        // leaves compression off.
        List<String> encodings = requestHeaders.getRequestHeader("Accept-Encoding");
        
        if (encodings != null) {
            for (String encoding : encodings) {
                if ("gzip".equals(encoding)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
}
