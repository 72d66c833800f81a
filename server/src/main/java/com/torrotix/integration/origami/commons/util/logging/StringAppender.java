package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.StringWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that sends all logging of the thread that created it
 * to a string.
 */
@BridgeMethodsAdded
public class StringAppender extends AppenderSkeleton {
    
    /**
     * One per instance; output format comes from this, not from any layout set
     * on the appender.
     */
    private Layout myLayout = new SimpleLayout();

    /**
     * Captures the creating thread; events from other threads are ignored.
     */
    private Thread thread = Thread.currentThread();
    
    private WriterAppender appender;

    private StringWriter writer = new StringWriter();
    
    public StringAppender() {
        appender = new WriterAppender(myLayout, writer);
    }
    
    @Override
    public boolean requiresLayout() {
        return true;
    }
    
    @Override
    protected void append(LoggingEvent event) {
        if (thread.equals(Thread.currentThread())) {
            appender.append(event);
        }
    }
    
    @Override
    public void close() {
        appender.close();
    }
    
    /**
     * Returns everything captured so far; the text is not cleared.
     */
    public String getLog() {
        return writer.toString();
    }

}
