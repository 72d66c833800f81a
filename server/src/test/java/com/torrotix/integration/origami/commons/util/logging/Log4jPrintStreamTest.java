package com.torrotix.integration.origami.commons.util.logging;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The server and the agent send their standard output through this print stream to their log, one
 * message a printed line.
 */
public class Log4jPrintStreamTest {

    @Test
    public void aPrintedLineWithAccentsIsLoggedAsPrinted() {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(Log4jPrintStreamTest.class);
        logger.setLevel(Level.INFO);
        logger.setAdditivity(false);
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            public boolean requiresLayout() {
                return false;
            }

            public void close() {
            }
        });

        String line = "Build of caf\u00e9-service for J\u00fcrgen";
        PrintStream out = new Log4jPrintStream(logger, Level.INFO);
        out.println(line);

        // The line as the platform charset prints it: the line itself where that charset is UTF-8.
        Charset charset = Charset.defaultCharset();
        assertEquals(Collections.singletonList(new String(line.getBytes(charset), charset)), messages);
    }
}
