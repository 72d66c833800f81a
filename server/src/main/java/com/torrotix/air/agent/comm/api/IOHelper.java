/*
 * Builds file-backed HTTP entities and file streams that rethrow every IO error as a private
 * IOException subclass naming the file's absolute path. isLocalException tells these apart from
 * other IOExceptions. Entities send the whole file or a byte range of it, open a fresh stream each
 * time content is asked for, and always report an octet-stream content type.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class IOHelper {
    private static final Header DEFAULT_CONTENT_TYPE_HEADER =
            new BasicHeader(
                    HTTP.CONTENT_TYPE,
                    ContentType.APPLICATION_OCTET_STREAM.toString());
    
    
    /**
     * True only for exceptions built by wrap. Any other IOException gives false, even one whose
     * cause is a wrapped file error.
     */
    public boolean isLocalException(IOException e) {
        if (e instanceof LocalIOException) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public HttpEntity createHttpEntity(File file) {
        return new LocalFileEntity(file);
    }
    
    /**
     * Entity over length bytes from offset, where a negative offset or length throws
     * IllegalArgumentException.
     */
    public HttpEntity createHttpEntity(File file, long offset, long length) {
        return new LocalFileEntityRanged(file, offset, length);
    }
    
    /**
     * FileOutputStream truncates an existing file, and an open failure such as a missing parent
     * directory is rethrown wrapped.
     */
    public OutputStream createOutputStream(File file)
            throws IOException {
        try {
            return new LocalFileOutputStream(file, new FileOutputStream(file));
        }
        catch (IOException e) {
            throw wrap(file, e);
        }
    }
    
    /**
     * An open failure, such as FileNotFoundException for a missing file, is rethrown wrapped so
     * isLocalException recognizes it.
     */
    public InputStream createInputStream(File file)
            throws IOException {
        try {
            return new LocalFileInputStream(file, new FileInputStream(file));
        }
        catch (IOException e) {
            throw wrap(file, e);
        }
    }
    
    
    
    
    /**
     * Keeps the original exception as cause and names the absolute path, e.g. a relative log.txt
     * with working directory /work gives file={/work/log.txt}.
     */
    private static LocalIOException wrap(File file, IOException cause) {
        // report the absolute path in the message
        file = file.getAbsoluteFile();
        
        String msg = String.format("file IO error: file={%s}", file.getAbsolutePath());
        return new LocalIOException(msg, cause);
    }
    
    /**
     * Marker type that isLocalException tests for. Its only constructor takes an IOException
     * cause, so the cast in getCause always succeeds.
     */
    private static class LocalIOException
            extends IOException
    {
        private static final long serialVersionUID = 1L;
        
        
        LocalIOException(String message, IOException cause) {
            super(message, cause);
        }

        
        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }
    
    /**
     * Non-static so getContent can use the enclosing helper's createInputStream and its error
     * wrapping.
     */
    private class LocalFileEntity
            extends AbstractHttpEntity
            implements Cloneable
    {
        protected final File file;


        LocalFileEntity(File file) {
            file.getClass();

            this.file = file;
        }

        @Override
        public Object clone()
                throws CloneNotSupportedException {
            return super.clone();
        }


        public boolean isRepeatable() {
            return true;
        }


        /**
         * File.length gives 0 for a missing file, so a missing file reports zero length until
         * getContent fails.
         */
        public long getContentLength() {
            return this.file.length();
        }


        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            return IOHelper.this.createInputStream(this.file);
        }


        public Header getContentType() {
            return IOHelper.DEFAULT_CONTENT_TYPE_HEADER;
        }


        /**
         * Opens a new stream, copies all of it to out and flushes. The input is closed in finally
         * even when copying fails, while out stays open for the caller.
         */
        public void writeTo(OutputStream out)
                throws IOException {
            InputStream in = this.getContent();
            try {
                IO.copy(in, out);
                out.flush();
            }
            finally {
                in.close();
            }
        }


        public boolean isStreaming() {
            return false;
        }
    }
    
    private class LocalFileEntityRanged
            extends LocalFileEntity
    {
        private final long offset;
        private final long length;


        LocalFileEntityRanged(File file, long offset, long length) {
            super(file);

            if (offset < 0) {
                throw new IllegalArgumentException("offset < 0");
            }

            if (length < 0) {
                throw new IllegalArgumentException("length < 0");
            }

            this.offset = offset;
            this.length = length;
        }


        /**
         * Reports the requested length, not what the file holds: offset 90 and length 20 on a
         * 100-byte file report 20, though only 10 bytes follow offset 90.
         */
        @Override
        public long getContentLength() {
            return this.length;
        }


        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            // ok turns true only once the stream is ready. If a step throws before that, finally
            // closes the RandomAccessFile so its handle is not left open.
            boolean ok = false;
            try {
                RandomAccessFile raf = new RandomAccessFile(this.file, "r");
                try {
                    FileChannel ch = raf.getChannel();
                    // Reading starts at offset, and a position past the end is legal for
                    // FileChannel and gives end of stream on the first read.
                    ch.position(this.offset);
                    // The channel stream goes through IO.limited with the length, then into a
                    // LocalFileInputStream so read and close errors name the file.
                    InputStream in = Channels.newInputStream(ch);
                    in = IO.limited(in, this.length);
                    in = new LocalFileInputStream(this.file, in);
                    ok = true;
                    return in;
                }
                finally {
                    if (!ok) {
                        raf.close();
                    }
                }
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }
    }
    
    /**
     * Delegating input stream that rewraps each IOException from the inner stream. The inherited
     * skip reads through read(byte[], int, int), so its errors are wrapped too.
     */
    private static class LocalFileInputStream
            extends InputStream
    {
        private final File file;
        private final InputStream in;


        LocalFileInputStream(File file, InputStream in) {
            file.getClass();
            in.getClass();

            this.file = file;
            this.in = in;
        }


        @Override
        public int read()
                throws IOException {
            try {
                return this.in.read();
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }


        @Override
        public int read(byte[] b, int off, int len)
                throws IOException {
            try {
                return this.in.read(b, off, len);
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }


        @Override
        public void close()
                throws IOException {
            try {
                this.in.close();
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }
        
        @Override
        public int available()
                throws IOException {
            try {
                return this.in.available();
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }
    }

    /**
     * Output counterpart: each write, flush and close error from the FileOutputStream is rethrown
     * wrapped.
     */
    private static class LocalFileOutputStream
            extends OutputStream
    {
        private final File file;
        private final FileOutputStream out;


        LocalFileOutputStream(File file, FileOutputStream out) {
            file.getClass();
            out.getClass();

            this.file = file;
            this.out = out;
        }


        /**
         * Overridden so bulk writes go straight to the file rather than through OutputStream's
         * byte-at-a-time default.
         */
        @Override
        public void write(byte[] b, int off, int len)
                throws IOException {
            try {
                this.out.write(b, off, len);
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }


        @Override
        public void flush()
                throws IOException {
            try {
                this.out.flush();
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }


        @Override
        public void close()
                throws IOException {
            try {
                this.out.close();
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }


        @Override
        public void write(int b)
                throws IOException {
            try {
                this.out.write(b);
            }
            catch (IOException e) {
                throw wrap(this.file, e);
            }
        }
    }
}
