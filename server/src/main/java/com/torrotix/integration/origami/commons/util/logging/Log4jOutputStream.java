/*
 * Turns bytes written to the stream into log messages, one per line. Each byte is decoded
 * incrementally with the platform default charset, so a multibyte character split across writes is
 * rebuilt before use. Decoded characters collect in a builder that flush sends to the logger at
 * the configured level. A line ends at a carriage return or line feed, or once it reaches
 * lineLimit characters. After close, writes fail.
 */
package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * An output stream that writes each line it receives to a log4j logger.
 */
@BridgeMethodsAdded
public class Log4jOutputStream extends OutputStream {

    private Logger logger;
    private final Level level;
    private final int lineLimit;
    private StringBuilder sb = new StringBuilder();
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Holds the bytes of an incomplete multibyte character between writes; compact keeps them for
     * the next decode.
     */
    private final ByteBuffer pending = ByteBuffer.allocate(16);
    private final CharBuffer decoded = CharBuffer.allocate(16);

    /**
     * @param logger the logger used to log the output
     */
    public Log4jOutputStream(final Logger logger, final Level level, final int lineLimit) {
        Check.nonNull(logger, "Logger");

        this.logger = logger;
        this.level = level;
        this.lineLimit = lineLimit;
    }

    @Override
    public void write(int b) throws IOException {
        if (logger == null) {
            throw new IOException("Log4jOutputStream is closed.");
        }

        // decode the byte, then append to the current line or flush
        pending.put((byte) b);
        pending.flip();
        decoder.decode(pending, decoded, false);
        pending.compact();
        decoded.flip();
        while (decoded.hasRemaining()) {
            final char c = decoded.get();

            // For "ab\r\n", the carriage return logs "ab" and the line feed then finds the builder
            // empty, so no blank message follows; empty lines are dropped the same way.
            if (c != '\n' && c != '\r') {
                sb.append(c);
                // A lineLimit of zero or less turns splitting off; with a limit of 80, a
                // 200-character line is logged as 80 and 80 characters, leaving 40 for the next
                // flush.
                if ((lineLimit > 0) && (sb.length() >= lineLimit)) {
                    flush();
                }
            } else {
                flush();
            }
        }
        decoded.clear();
    }

    @Override
    public void flush() throws IOException {
        if (sb.length() > 0) {
            logger.log(level, sb.toString());
            sb = new StringBuilder();
        }
    }

    @Override
    public void close() throws IOException {
        flush();
        logger = null;
    }

}
