/*
 * Boots the server process: it loads two classpath properties files into system properties,
 * configures log4j, optionally enables FIPS, starts Tomcat through the Tomcat class, then blocks
 * until a stop is requested and tears everything down. A stop request is one volatile flag set
 * under this object's monitor by requestShutdown. That method is reached from the JVM shutdown
 * hook, from stopSystem, from a failed start, or when waitForSystemShutdown sees the shutdown
 * file. run fixes the order of steps: properties come before the data directory, which comes
 * before logging. The shutdown step runs after the wait even if the wait throws.
 */
package com.torrotix.container.tomcat;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.SortedProperties;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.integration.origami.commons.util.ssl.SSLContextProtocolDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

public class Container
implements Runnable {
    private static final Logger log = Logger.getLogger(Container.class.getName());

    public static final String LOGGING_PROPERTIES_FILE     = "log4j.properties";

    /**
     * Relative path, so it resolves against the process working directory; ContainerShutdown
     * creates the same file and must run from that same directory.
     */
    public static final File SHUTDOWN_FILE                   = new File("shutdown");
    public static final String SSL_ENABLED_PROTOCOLS = "install.server.ssl.enabledProtocols";
    public static final String SSL_ENABLED_CIPHERS   = "install.server.ssl.enabledCiphers";
    public static final String SSL_DEFAULT_ALGORITHM = "install.server.ssl.algorithm";
    public static final String TOMCAT_KEYSTORE_PASSWORD = "tomcat.keystore.password";

    /**
     * Set only by main, so getInstance returns null when the class is driven some other way.
     */
    private static Container instance = null;

    /**
     * Main method from the command line
     */
    public static void main(String[] args) {
        instance = new Container();

        try {
            // Any Throwable from run is printed and turns into exit status 1.
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public static Container getInstance() {
        return instance;
    }

    private Tomcat tomcat = null;
    private volatile boolean shutdown = false;
    private Thread shutdownHook = null;
    private SortedProperties props;
    /**
     * Holds secured-installed.properties, where the keystore password is kept in its encrypted
     * form after initProperties.
     */
    private SortedProperties securedProps;
    /**
     * Base directory for the log4j override; it comes from server.appdata.dir, or ".." when that
     * property is absent.
     */
    private String hAStorageDir;

    /**
     * Run the server until a shutdown is requested.
     */
    public void run() {
        // Must run first, since the data directory below is read from the loaded properties.
        initProperties();
        
        hAStorageDir = (String) props.get("server.appdata.dir");
        if (hAStorageDir == null) {
            // fall back to the parent directory
            hAStorageDir = "..";
        }
        
        // Depends on hAStorageDir, so it cannot move above the property lookup.
        initLogging();

        if (FIPSHelper.isFipsRequested()) {
            FIPSHelper.enableFips();
        }

        // A leftover file from an earlier stop would make waitForSystemShutdown return at once, so
        // it is removed before waiting.
        if (SHUTDOWN_FILE.exists()) {
            if (SHUTDOWN_FILE.delete() == false) {
                log.warn("Unable to delete shutdown file '"+SHUTDOWN_FILE.getPath()+"'.");
            }
        }

        // add a shutdown hook to request the shutdown
        shutdownHook = new Thread() {
            public void run() {
                requestShutdown();
            }
        };
        // On JVM termination the hook only sets the flag and wakes the waiting thread; the cleanup
        // itself is done by shutdown() on the main thread.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        try {
            // start the server
            start();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // A failed start still leads to a normal teardown: the flag is already set, so the
            // wait returns immediately and shutdown() runs.
            requestShutdown();
        }

        try {
            waitForSystemShutdown();
        }
        finally {
            // In a finally block, so Tomcat is stopped even if the wait is broken by an unchecked
            // exception.
            shutdown();
        }
        log.info("Server shutdown complete");
    }

    /**
     * Start the server.
     */
    protected void start() {
        // Lets libraries that use the thread context class loader find classes from the loader
        // that loaded the container.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        log.debug("Context ClassLoader: "+Thread.currentThread().getContextClassLoader());
        log.debug("Main Class ClassLoader: "+getClass().getClassLoader());
        log.debug("System Classloader: "+ClassLoader.getSystemClassLoader());

        tomcat = new Tomcat();
        tomcat.start();
    }

    /**
     * Tell the system to shut down.
     */
    public synchronized void requestShutdown() {
        // Synchronized so that notifyAll can wake a thread blocked in waitForSystemShutdown, which
        // waits on this same monitor.
        shutdown = true;
        notifyAll();
    }

    /**
     * Configure logging from the log4j properties file, or basic logging
     * if there is none.
     */
    protected void initLogging() {
        // attempt to use the override configured logging, if there is one
        File log4jFile = new File(hAStorageDir, "conf/server/"+LOGGING_PROPERTIES_FILE);
        if (log4jFile.exists() == false) {
            BasicConfigurator.configure();
            // With no config file, com.torrotix loggers only emit WARN and above, so the info
            // messages from this class are not written.
            Logger.getLogger("com.torrotix").setLevel(Level.WARN);
            log.info("No "+LOGGING_PROPERTIES_FILE+" file could be found. Basic logging enabled.");
        }
        else {
            // reinforce the logging levels
            LogLog.setQuietMode(true);
            LogLog.setInternalDebugging(false);
            // The file is checked for changes every 60000 ms, so edits to the override take effect
            // without a restart.
            PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath(), 60000);
            log.info(LOGGING_PROPERTIES_FILE+" file found at "+log4jFile.getAbsolutePath());
        }
        log.info("Logging configured.");
    }

    /**
     * Initialize properties into System Properties and the props map for
     * easy debug retrieval later.
     */
    protected void initProperties() {
        try {
            InputStream installedIn = getClass().getResourceAsStream("/installed.properties");
            InputStream securedIn = getClass().getResourceAsStream("/secured-installed.properties");

            props = new SortedProperties();
            securedProps = new SortedProperties();

            // Both streams must exist on the classpath; a missing resource makes load fail before
            // any system property is set.
            props.load(installedIn);
            securedProps.load(securedIn);

            installedIn.close();
            securedIn.close();

            Enumeration<?> installedPropEnum = props.keys();

            // Every installed property is copied verbatim into the JVM system properties; a key
            // that is already set gets overwritten.
            while (installedPropEnum.hasMoreElements()) {
                String installedProp = (String) installedPropEnum.nextElement();
                String installedPropValue = props.getProperty(installedProp);
                System.setProperty(installedProp, installedPropValue);
            }

            // Decrypts in place so that the copy loop below puts the plain keystore password into
            // the system properties.
            decryptTomcatKeystorePassword();

            Enumeration<?> securedInstalledPropEnum = securedProps.keys();
            while (securedInstalledPropEnum.hasMoreElements()) {
                String installedProp = (String) securedInstalledPropEnum.nextElement();
                String installedPropValue = securedProps.getProperty(installedProp);
                System.setProperty(installedProp, installedPropValue);
            }

            // Re-encrypts the in-memory secured value after the copy, so the system property keeps
            // the plain form while securedProps and any later storeProps output keep the encrypted
            // form.
            encryptTomcatKeystorePassword();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load properties", e);
        }
    }

    /**
     * Writes out the current properties
     */
    protected void storeProps() {
        try {
            // Maps the classpath resource URL to a file path; this only works when the resource is
            // a plain file on disk.
            File file = new File(getClass().getResource("/installed.properties").getPath());
            writePropertiesFileSafely(file, props);
        }
        catch (Exception e) {
            log.error("Exception storing properties out!", e);
        }
        
        // Each file has its own try block, so a failure writing installed.properties does not stop
        // the secured file from being written.
        try {
            File file = new File(getClass().getResource("/secured-installed.properties").getPath());
            writePropertiesFileSafely(file, securedProps);
        }
        catch (Exception e) {
            log.error("Exception storing secured properties out!", e);
        }
    }
    
    private void writePropertiesFileSafely(File file, SortedProperties properties) 
        throws IOException {
        file = file.getAbsoluteFile();
        File parent = file.getParentFile();
        
        // The temp file sits in the target's own directory with a random UUID suffix, so the write
        // never touches the live file until it is complete.
        File temp = new File(parent, file.getName() + "-" + UUID.randomUUID());
        
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                properties.store(out, "");
            } finally {
                out.close();
            }
            // Replaces the target only after the stream is fully written and closed; if writing
            // fails, the existing file stays as it was.
            IO.move(temp, file);
        } finally {
            // Clears any leftover temp file when the write or the move fails; after a successful
            // move nothing is left to delete.
            temp.delete();
        }
    }

    /**
     * Initialize default SSL settings
     */
    protected void initSSLSettings() {
        // Each of the three settings is filled in only when its system property is missing or
        // blank; a value supplied in installed.properties wins.
        String sslEnabledProtocols = StringUtil.trimToNull(
            System.getProperty(Container.SSL_ENABLED_PROTOCOLS));
        if (StringUtil.isEmpty(sslEnabledProtocols)) {
            String[] protocols = SSLContextProtocolDetector.getSupportedSslContextProtocols();
            // The detected protocols are joined with commas, so {"TLSv1.2","TLSv1.3"} becomes
            // "TLSv1.2,TLSv1.3".
            sslEnabledProtocols = StringUtil.join(protocols, ",");
            System.setProperty(Container.SSL_ENABLED_PROTOCOLS,
                sslEnabledProtocols);
        }

        String sslEnabledCiphers = StringUtil.trimToNull(
            System.getProperty(Container.SSL_ENABLED_CIPHERS));
        if (StringUtil.isEmpty(sslEnabledCiphers)) {
            String[] cipherSuites = SSLContextProtocolDetector.getSupportedCipherSuites();
            sslEnabledCiphers = StringUtil.join(cipherSuites, ",");
            System.setProperty(Container.SSL_ENABLED_CIPHERS,
                sslEnabledCiphers);
        }

        String defaultAlgorithm = StringUtil.trimToNull(
            System.getProperty(Container.SSL_DEFAULT_ALGORITHM));
        if (StringUtil.isEmpty(defaultAlgorithm)) {
            // Falls back to the JVM's default key manager algorithm.
            System.setProperty(Container.SSL_DEFAULT_ALGORITHM,
                KeyManagerFactory.getDefaultAlgorithm());
        }
    }

    /**
     * @return the props
     */
    public SortedProperties getProps() {
        return props;
    }

    /**
     * @return the securedProps
     */
    public SortedProperties getSecuredProps() {
        return securedProps;
    }

    /**
     * Process an action to stop the system.
     * @param  remoteAddress  The remote host address of the requestor.
     */
    public void stopSystem(InetAddress remoteAddress) {
        // Uses the same flag path as the hook and the shutdown file; the caller's address plays no
        // part in the decision.
        requestShutdown();
    }

    /**
     * Wait for system to shutdown (cause of shutdown indeterminate).
     */
    protected synchronized void waitForSystemShutdown() {
        try {
            // The loop polls once a second: each pass checks the flag, then the shutdown file,
            // then waits up to 1000 ms.
            while (shutdown == false) {
                if (SHUTDOWN_FILE.exists()) {
                    // Re-enters the monitor this thread already holds; the flag set here ends the
                    // loop on its next check.
                    requestShutdown();
                }
                else {
                    try {
                        // wait releases the monitor, which lets requestShutdown from other threads
                        // take it, set the flag and wake this thread before the second is up.
                        wait(1000);
                    }
                    catch (InterruptedException ie) {
                        // An interrupt does not end the wait by itself; the loop simply checks the
                        // flag again.
                        log.info("Thread-"+Thread.currentThread()+" was interrupted, checking if shutdown is required: "+ie.getMessage());
                    }
                }
            }
        }
        finally {
            // Removes the file after the stop so the next start does not see it.
            if (SHUTDOWN_FILE.exists()) {
                if (SHUTDOWN_FILE.delete() == false) {
                    log.warn("Unable to delete existing shutdown file '"+SHUTDOWN_FILE.getPath()+"'.");
                }
            }
        }
    }

    /**
     * Perform system shutdown cleanup.
     */
    protected void shutdown() {
        log.warn("Shutting down web UI...");

        PrintWriter threadDumpWriter = null;
        try {
            ThreadDump threadDump = new ThreadDump();
            String logsDir = "../var/log/";
            File threadDumpFile = new File(logsDir, "server_threaddump.out");
            // FileWriter without append overwrites the dump from the previous stop each time; the
            // path is relative to the working directory.
            threadDumpWriter = new PrintWriter(new FileWriter(threadDumpFile));
            threadDumpWriter.println("Server Thread Dump for Shutdown at " + new Date());
            threadDumpWriter.println();
            threadDump.write(threadDumpWriter);
            threadDumpWriter.close();

            log.info("Thread dump successfully written to "
                    + threadDumpFile.getAbsolutePath());
        }
        catch (Exception e) {
            log.warn("Unable to write thread dump to log file on " + "exit: "
                    + e.toString());
        }
        finally {
            // Closing again after the close inside the try does no harm and covers the case where
            // writing threw first.
            if (threadDumpWriter != null) {
                threadDumpWriter.close();
            }
        }

        // remove the shutdown hook since we are already shutting down :)
        try {
            if (shutdownHook != null) {
                // Dropping the hook keeps it from firing again at JVM exit once cleanup is already
                // underway.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
        }
        catch (IllegalStateException e) {
            // Ok. Shutdown is already in progress.
        }

        // tell Tomcat to stop container
        if (tomcat != null) {
            try {
                // Any failure is logged so that the wait below still runs.
                tomcat.shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Tomcat shutdown", t);
            }
        }

        try {
            // wait for tomcat to stop running before continuing
            if (tomcat != null) {
                log.debug("Waiting for Tomcat shutdown");
                // Only valid after tomcat.shutdown(), which sets the shutting-down state that
                // waitForShutdown checks.
                tomcat.waitForShutdown();
            }
        }
        catch (Throwable t) {
            log.error("Failure while waiting for Tomcat shutdown", t);
        }
    }

    private void decryptTomcatKeystorePassword() {
        String value = getSecuredProps().getProperty(TOMCAT_KEYSTORE_PASSWORD);
        try {
            // A missing or undecryptable password stops startup with an unchecked exception, since
            // initProperties only catches IOException.
            value = CryptStringUtil.decrypt(value);
        } catch (Exception e) {
            throw new RuntimeException("Cannot initialize secured properties", e);
        }
        getSecuredProps().setProperty(TOMCAT_KEYSTORE_PASSWORD, value);
    }

    private void encryptTomcatKeystorePassword() {
        String value = getSecuredProps().getProperty(TOMCAT_KEYSTORE_PASSWORD);
        try {
            value = CryptStringUtil.encrypt(value);
        } catch (Exception e) {
            throw new RuntimeException("Cannot initialize secured properties", e);
        }
        // Stores the re-encrypted form back, so getSecuredProps callers never see the plain value.
        getSecuredProps().setProperty(TOMCAT_KEYSTORE_PASSWORD, value);
    }
}
