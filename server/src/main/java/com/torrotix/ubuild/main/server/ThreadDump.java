/*
 * Builds a plain-text dump of every live JVM thread from the platform ThreadMXBean, sorted by
 * thread name ignoring case. Each thread gets a line with its name and state, followed by up to
 * ten stack frames indented four spaces. A blank line separates threads. get() collects the same
 * text into a String through a StringWriter.
 */
package com.torrotix.ubuild.main.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;

public class ThreadDump {

    public String get() {
        final StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }
    
    public void write(Writer writer) {
        final PrintWriter pw = new PrintWriter(writer);
        
        final ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();
        
        // Names, states and stacks are written whether or not thread CPU time is enabled.
        {
            final long[] threadIds = threadMBean.getAllThreadIds();
            final ThreadInfo[] threadInfos = threadMBean.getThreadInfo(threadIds, 10); // max stack depth = 10
            
            // getThreadInfo returns null for a thread that ended after its id was read. This
            // comparator puts such entries last, so [null, "main", "Finalizer"] becomes
            // ["Finalizer", "main", null].
            Arrays.sort(threadInfos, new Comparator<ThreadInfo>() {
                @Override
                public int compare(ThreadInfo obj1, ThreadInfo obj2) {
                    if (obj1 == null || obj2 == null) {
                        return (obj1 == null ? 1 : 0) - (obj2 == null ? 1 : 0);
                    }
                    return obj1.getThreadName().compareToIgnoreCase(obj2.getThreadName());
                }
            });
            
            for (int t = 0; t < threadInfos.length; ++t) {
                // Nulls sit at the end after sorting, so skipping them never puts a stray blank
                // line before the first thread.
                if (threadInfos[t] == null) {
                    continue;
                }
                final String threadName = threadInfos[t].getThreadName();
                final String threadState = String.valueOf(threadInfos[t].getThreadState());
                
                if (t > 0) {
                    pw.println();
                }
                
                pw.println(threadName + " - " + threadState);
                
                final StackTraceElement[] stack = threadInfos[t].getStackTrace();
                
                for (int s = 0; s < stack.length; ++s) {
                    pw.println("    " + stack[s]);
                }
            }
        }
    }
}
