package com.torrotix.commons.util;

import com.torrotix.integration.origami.commons.util.SyncFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers for streams, readers and files. Text is UTF-8 unless a charset is given.
 */
public final class IO {

    /**
     * An output stream that discards whatever is written to it.
     */
    public static final OutputStream NULL = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    private IO() {
    }

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    public static Charset latin1() {
        return StandardCharsets.ISO_8859_1;
    }

    public static Charset ascii() {
        return StandardCharsets.US_ASCII;
    }

    public static MessageDigest md5Digester() {
        return digester("MD5");
    }

    public static MessageDigest sha1Digester() {
        return digester("SHA-1");
    }

    public static MessageDigest sha256Digester() {
        return digester("SHA-256");
    }

    private static MessageDigest digester(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }

    public static BufferedInputStream buffer(InputStream in) {
        return in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }

    public static BufferedOutputStream buffer(OutputStream out) {
        return out instanceof BufferedOutputStream ? (BufferedOutputStream) out : new BufferedOutputStream(out);
    }

    public static BufferedReader buffer(Reader reader) {
        return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public static LineNumberReader number(Reader reader) {
        return new LineNumberReader(reader);
    }

    public static DataInputStream data(InputStream in) {
        return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    public static PrintWriter printer(Writer writer) {
        return new PrintWriter(writer);
    }

    /**
     * @return a stream that ends after {@code limit} bytes of {@code in}
     */
    public static InputStream limited(InputStream in, final long limit) {
        return new FilterInputStream(in) {
            private long left = limit;

            @Override
            public int read() throws IOException {
                int b = left > 0 ? super.read() : -1;
                left -= b < 0 ? 0 : 1;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = left > 0 ? super.read(b, off, (int) Math.min(len, left)) : -1;
                left -= Math.max(count, 0);
                return count;
            }
        };
    }

    public static Reader reader(String text) {
        return new StringReader(text);
    }

    public static Reader reader(InputStream in) {
        return reader(in, utf8());
    }

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset == null ? Charset.defaultCharset() : charset);
    }

    public static Reader reader(File file) throws IOException {
        return reader(file, "UTF-8");
    }

    public static Reader reader(File file, String charsetName) throws IOException {
        return buffer(reader(new FileInputStream(file), Charset.forName(charsetName)));
    }

    public static Writer writer(OutputStream out, Charset charset) {
        return new OutputStreamWriter(out, charset);
    }

    public static Writer writer(File file) throws IOException {
        return new BufferedWriter(writer(new FileOutputStream(file), utf8()));
    }

    public static BufferedInputStream openInput(File file) throws IOException {
        return buffer(new FileInputStream(file));
    }

    public static BufferedOutputStream openOutput(File file) throws IOException {
        return buffer(new FileOutputStream(file));
    }

    /**
     * @return a stream whose close forces the file's content to disk
     */
    public static BufferedOutputStream openOutputSync(File file) throws IOException {
        return buffer(new SyncFileOutputStream(file));
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end as UTF-8 text; the caller closes it.
     */
    public static String readText(InputStream in) throws IOException {
        return readText(reader(in));
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        return readText(reader(in, charset));
    }

    /**
     * Reads the reader to its end; the caller closes it.
     */
    public static String readText(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        copy(reader, writer);
        return writer.toString();
    }

    /**
     * The same as {@link #readText(InputStream)}.
     */
    public static String readChar(InputStream in) throws IOException {
        return readText(in);
    }

    public static String readTextFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), utf8());
    }

    public static void writeText(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
        out.flush();
    }

    public static void writeText(OutputStream out, String text, String charsetName) throws IOException {
        writeText(out, text, Charset.forName(charsetName));
    }

    public static void writeTextFile(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(utf8()));
    }

    /**
     * Copies to the end of {@code in}; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, Long.MAX_VALUE);
    }

    /**
     * Copies {@code count} bytes, or fewer where {@code in} ends first; neither stream is closed.
     *
     * @return how many of the {@code count} bytes were missing
     */
    public static long copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        long left = count;
        int read;
        while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) >= 0) {
            out.write(buffer, 0, read);
            left -= read;
        }
        out.flush();
        return left;
    }

    /**
     * Copies to the end of {@code reader}; neither is closed.
     */
    public static void copy(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[8192];
        for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
            writer.write(buffer, 0, count);
        }
        writer.flush();
    }

    /**
     * Writes the rest of {@code in} into {@code file}, replacing it; {@code in} is not closed.
     */
    public static void copy(InputStream in, File file) throws IOException {
        copy(in, file, Long.MAX_VALUE);
    }

    /**
     * Writes {@code count} bytes of {@code in}, or fewer where it ends first, into {@code file}.
     *
     * @return how many of the {@code count} bytes were missing
     */
    public static long copy(InputStream in, File file, long count) throws IOException {
        OutputStream out = openOutput(file);
        try {
            return copy(in, out, count);
        }
        finally {
            out.close();
        }
    }

    /**
     * Writes the content of {@code file} to {@code out}, which is not closed.
     */
    public static void copy(File file, OutputStream out) throws IOException {
        InputStream in = openInput(file);
        try {
            copy(in, out);
        }
        finally {
            in.close();
        }
    }

    /**
     * Closes each non-null argument, ignoring failures: for finally blocks, where nothing more
     * can be done about one.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            }
            catch (IOException ignored) {
                // nothing more can be done
            }
        }
    }

    /**
     * The same as {@link #close(Closeable...)} for one argument.
     */
    public static void closeNoThrow(Closeable closeable) {
        close(closeable);
    }

    /**
     * Closes a non-null argument; a failure is thrown only when no other exception is already on
     * its way, so that it cannot hide that one.
     */
    public static void closeSafely(Closeable closeable, boolean exceptionInProgress) throws IOException {
        if (exceptionInProgress) {
            close(closeable);
        }
        else if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * @return the files of a directory sorted by name, none when it is no readable directory
     */
    public static List<File> listFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    public static void mkdirs(File directory) throws IOException {
        mkdirs(directory, new ArrayList<File>());
    }

    /**
     * Creates a directory with its missing parents, adding each one created to {@code created},
     * parents first, so that {@link #cleanup(List)} can remove them again.
     */
    public static void mkdirs(File directory, List<File> created) throws IOException {
        if (directory.isDirectory()) {
            return;
        }
        File parent = directory.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent, created);
        }
        if (!directory.mkdir() && !directory.isDirectory()) {
            throw new IOException("Cannot create directory " + directory);
        }
        created.add(directory);
    }

    /**
     * Deletes the given files and directories, last first, ignoring failures.
     */
    public static void cleanup(List<File> created) {
        List<File> reversed = new ArrayList<File>(created);
        Collections.reverse(reversed);
        for (File file : reversed) {
            try {
                delete(file);
            }
            catch (IOException ignored) {
                // best effort
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything in it; a missing file is no error.
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            for (File child : listFiles(file)) {
                delete(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Moves a file, replacing the target; where a rename is not possible the file is copied and
     * the original deleted.
     */
    public static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
