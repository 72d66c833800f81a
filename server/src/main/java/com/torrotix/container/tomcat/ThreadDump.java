package com.torrotix.container.tomcat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Writes each thread's name, state and at most 10 stack frames, sorted by name ignoring case.
 */
public class ThreadDump {

    /**
     * Constructor.
     */
    public ThreadDump() {
    }

    /**
     * @return the thread dump as a string
     */
    public String get() {
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }

    /**
     * @param writer the writer to print the thread dump to
     */
    public void write(Writer writer) {
        PrintWriter pw = new PrintWriter(writer);

        // get all threads
        ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();

        // Names, states and stacks are written whether or not thread CPU time is enabled.
        {
            // get the thread infos
            long[] threadIds = threadMBean.getAllThreadIds();
            // The 10 is the maximum stack depth taken per thread.
            ThreadInfo[] threadInfos = threadMBean.getThreadInfo(threadIds, 10);

            // sort by name
            Arrays.sort(threadInfos, new Comparator<ThreadInfo>() {
                public int compare(ThreadInfo obj1, ThreadInfo obj2) {
                    if (obj1 == null || obj2 == null) {
                        return (obj1 == null ? 1 : 0) - (obj2 == null ? 1 : 0);
                    }
                    return obj1.getThreadName().compareToIgnoreCase(obj2.getThreadName());
                }
            });

            // add thread name and state
            // add stack
            for (int t = 0; t < threadInfos.length; t++) {
                if (threadInfos[t] == null) {
                    continue;
                }
                String threadName = threadInfos[t].getThreadName();
                String threadState = String.valueOf(threadInfos[t].getThreadState());

                // A blank line separates threads, with none before the first one.
                if (t > 0) {
                    pw.println();
                }
                pw.println(threadName + " - " + threadState);

                StackTraceElement[] stack = threadInfos[t].getStackTrace();
                for (int s = 0; s < stack.length; s++) {
                    pw.println("    " + stack[s]);
                }
            }
        }
    }
}
