/*
 * Each static method reads one group of facts from the JVM, the system properties or the network
 * stack and writes them as INFO lines. The methods share no state and can be called in any order.
 * The class cannot be instantiated.
 */
package com.torrotix.air.diagnostics.logging;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Logs facts about the running process and its machine at INFO, to help diagnose problems from
 * a log alone.
 */
public final class DiagnosticLoggingUtil {

    private static final Logger log = Logger.getLogger(DiagnosticLoggingUtil.class);

    public static void logTimezone() {
        TimeZone zone = TimeZone.getDefault();
        log.info("Time Zone: " + zone.getID() + " (" + zone.getDisplayName() + ")");
    }

    public static void logWorkingDirectory() {
        // The absolute form of "." ends in ".", so its parent is the working directory itself.
        log.info("Working Directory: " + new File(".").getAbsoluteFile().getParent());
    }

    public static void logJava() {
        log.info("Java Version: " + System.getProperty("java.version") + ", "
                + System.getProperty("java.vendor"));
        log.info("Java Home: " + System.getProperty("java.home"));
    }

    public static void logOS() {
        log.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
    }

    public static void logAvailableProcessors() {
        log.info("Available Processors: " + Runtime.getRuntime().availableProcessors());
    }

    public static void logJVMMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division rounds every figure down, so 1572864 bytes in use shows as 1 MB. Used
        // memory is the total heap minus the free heap.
        long mb = 1024L * 1024L;
        log.info("JVM Memory: used " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " MB, total "
                + runtime.totalMemory() / mb + " MB, max " + runtime.maxMemory() / mb + " MB");
    }

    public static void logNetworkInfo() {
        // Any failure, from resolving the local host to listing the addresses, ends the listing
        // with a single warning instead of propagating.
        try {
            InetAddress local = InetAddress.getLocalHost();
            log.info("Host: " + local.getHostName() + " (" + local.getHostAddress() + ")");
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, and each address of an interface that is
                // up gets its own line.
                if (ni.isUp()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        log.info("Network Interface " + ni.getName() + ": " + address.getHostAddress());
                    }
                }
            }
        }
        catch (Exception e) {
            log.warn("Unable to read network information: " + e);
        }
    }

    private DiagnosticLoggingUtil() {
    }
}
