package com.torrotix.air.mw.common;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Stream helpers for the monitor and worker, kept free of other libraries so the monitor starts
 * with a bare class path.
 */
public final class Util {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    public static BufferedReader buffer(Reader reader) {
        return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * Copy the input to the output until the input ends, flushing after each read so process
     * output shows at once. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            out.flush();
        }
    }

    /**
     * Copy the input to the given file, replacing it. The input is not closed.
     */
    public static void copy(InputStream in, File outFile) throws IOException {
        OutputStream out = new FileOutputStream(outFile);
        try {
            copy(in, out);
        }
        finally {
            out.close();
        }
    }

    /**
     * Close quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException swallow) {
            }
        }
    }

    private Util() {
    }
}
