/*
 * Body of the launcher thread. It builds a java command line for the broker's child JVM, starts
 * that JVM, and blocks until it exits. The classpath is the conf directory followed by every file
 * in lib, and extra JVM arguments come from conf/activemq_java.args. The last two arguments are
 * the launcher main class and the manager's listening port. The manager's launcherThreadComplete()
 * is called whenever run ends, whether the launch failed or the child exited.
 */
package com.torrotix.ubuild.main.server.network.jms;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.logging.Log4jOutputStream;
import com.torrotix.shell.ShellException;
import com.torrotix.shell.StreamPump;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Launches the ActiveMQ broker into a separate process and waits for that process to exit.
 */
class ActiveMQBrokerRunnable implements Runnable {
    static final Logger log = ActiveMQBrokerProcessManager.log;

    private final ActiveMQBrokerProcessManager manager;
    private final File activeMQDir;
    /**
     * Passed to the child as its last argument; the manager is waiting for a connection on this
     * loopback port.
     */
    private final int port;

    ActiveMQBrokerRunnable(ActiveMQBrokerProcessManager manager, File activeMQDir, int port) {
        this.manager = manager;
        this.activeMQDir = activeMQDir;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // build our Java command line to launch ActiveMQ in a separate process
            File activeMQConfDir = new File(activeMQDir, "conf");
            File activeMQLibDir = new File(activeMQDir, "lib");
            // The child runs on the same Java installation as this server, from
            // java.home/bin/java.
            File javaHome = new File(System.getProperty("java.home"));
            File javaExe = new File(javaHome, "bin/java");

            List<String> cmdLine = new ArrayList<String>();
            cmdLine.add(javaExe.getCanonicalPath());
            cmdLine.add("-classpath");

            StringBuilder classpath = new StringBuilder();
            classpath.append(activeMQConfDir.getCanonicalPath()).append(File.pathSeparator);
            // Every entry in lib is added in the order listFiles returns, each followed by a path
            // separator. If lib is not a directory, listFiles returns null and the loop throws,
            // which the outer catch logs.
            for (File jarFile : activeMQLibDir.listFiles()) {
                classpath.append(jarFile.getCanonicalPath()).append(File.pathSeparator);
            }

            cmdLine.add(classpath.toString());
            cmdLine.add("-Dactivemq.base=" + activeMQDir.getCanonicalPath());
            cmdLine.add("-Dactivemq.home=" + activeMQDir.getCanonicalPath());

            // determine any additional Java arguments to pass to the JVM
            File activeMQJavaPropsFile = new File(activeMQConfDir, ActiveMQBrokerProcessManager.ACTIVE_MQ_JAVA_ARGS_FILE);
            if (activeMQJavaPropsFile.exists()) {
                LineNumberReader activeMQJavaPropsReader =
                    new LineNumberReader(IO.reader(activeMQJavaPropsFile, "UTF8"));

                try {
                    String activeMQJavaProp = activeMQJavaPropsReader.readLine();
                    while (activeMQJavaProp != null) {
                        activeMQJavaProp = activeMQJavaProp.trim();
                        // One argument per line, trimmed. Blank lines and lines starting with #
                        // are skipped, so a line "  -Xmx512m " adds -Xmx512m.
                        if (activeMQJavaProp.length() > 0 && !activeMQJavaProp.startsWith("#")) {
                            cmdLine.add(activeMQJavaProp);
                        }
                        activeMQJavaProp = activeMQJavaPropsReader.readLine();
                    }
                }
                catch (Exception e) {
                    // A read error keeps the arguments added so far, and the broker is still
                    // launched with them.
                    log.error("Error reading ActiveMQ additional Java arguments from "
                        + activeMQJavaPropsFile.getAbsolutePath() + " - " + e.toString());
                }
                finally {
                    activeMQJavaPropsReader.close();
                }
            }

            // finish our command line with the ActiveMQ launcher main class and port
            cmdLine.add("com.torrotix.apache.activemq.ActiveMQLauncher");
            cmdLine.add(String.valueOf(port));

            // launch ActiveMQ in a separate process
            log.info("Starting ActiveMQ broker...");
            execute(activeMQDir, cmdLine);
        }
        catch (Exception e) {
            // Launch failures are only logged. The finally block still reports completion, so the
            // manager can end its pending accept.
            log.error("Error starting ActiveMQ broker.", e);
        }
        finally {
            // tell our manager that the ActiveMQ process launcher exited
            manager.launcherThreadComplete();
        }
    }

    private void execute(File directory, List<String> command)
    throws ShellException, InterruptedException, IOException {
        ProcessBuilder builder = new ProcessBuilder();
        // Each list element becomes one argument, so paths with spaces need no quoting.
        builder.command().addAll(command);
        builder.directory(directory);

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String s : command) {
                sb.append("'").append(s).append("' ");
            }
            log.debug(sb);
        }

        Process process = builder.start();

        // close stdin since we won't use it
        process.getOutputStream().close();

        // create loggers for routing console output
        Log4jOutputStream outLogger = new Log4jOutputStream(log, Level.INFO, -1);
        Log4jOutputStream errLogger = new Log4jOutputStream(log, Level.ERROR, -1);

        // launch stream pumps for stdout and stderr
        StreamPump outPump = new StreamPump(process.getInputStream(), outLogger);
        StreamPump errPump = new StreamPump(process.getErrorStream(), errLogger);

        // Both streams are drained on their own threads, so the child cannot block on a full
        // output pipe while this thread waits for it.
        outPump.pumpAsynchronously();
        errPump.pumpAsynchronously();

        // This wait keeps the launcher thread alive for the broker's whole lifetime. An interrupt
        // here propagates to run() and is logged.
        process.waitFor();

        // Output written just before exit may still be in flight, so the pumps are awaited before
        // the loggers are flushed and closed.
        outPump.waitForCompletion();
        errPump.waitForCompletion();

        outLogger.flush();
        outLogger.close();
        errLogger.flush();
        errLogger.close();
    }
}
