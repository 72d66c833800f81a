/*
 * Runs the message broker as a child JVM and tracks its liveness through a loopback socket.
 * start() writes the broker settings to conf/installed.properties and opens a listener on a free
 * loopback port. It hands that port to a daemon thread running ActiveMQBrokerRunnable, then blocks
 * until the child connects back, keeping the accepted socket as workerSocket. shutdown() closes
 * that socket and joins the launcher thread. If the child ends on its own, the launcher thread
 * calls launcherThreadComplete(), which clears the state and logs the loss.
 */
package com.torrotix.ubuild.main.server.network.jms;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.services.agent.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Launches and maintains the ActiveMQ broker in a separate process.
 */
class ActiveMQBrokerProcessManager {
    static final Logger log = Logger.getLogger(ActiveMQBrokerProcessManager.class);

    static final String ACTIVE_MQ_JAVA_ARGS_FILE = "activemq_java.args";

    private final File activeMQDir;
    private final String brokerUri;
    private final boolean isSecure;
    /**
     * Mutual auth is only reported when the connection is also secure.
     */
    private final boolean isMutualAuth;
    private final File keystoreFile;
    private final String keystorePwd;

    /**
     * Non-null from start() until shutdown() or launcherThreadComplete() clears it. start() throws
     * while it is set.
     */
    private Thread launcherThread;
    /**
     * The child's connection back to this process. isRunning() treats non-null as running.
     */
    private Socket workerSocket;
    // The listener start() is accepting on, so the launcher can end a wait for a child that
    // never connects.
    private volatile ServerSocket pendingServerSocket;

    ActiveMQBrokerProcessManager(File activeMQDir, ServerSettings settings, SslSupport sslSupport) throws Exception {
        this.activeMQDir = activeMQDir;
        isSecure = settings.isSecure();
        isMutualAuth = isSecure && settings.isMutualAuth();
        keystoreFile = sslSupport.getKeyStoreFile();
        keystorePwd = sslSupport.getKeyStorePassword();

        StringBuilder brokerUriBuilder = new StringBuilder();
        brokerUriBuilder.append("ah3://");
        brokerUriBuilder.append(settings.getBindIP()).append(":").append(settings.getAgentPort());
        brokerUriBuilder.append("?soTimeout=60000");

        brokerUri = brokerUriBuilder.toString();
    }

    synchronized boolean isRunning() {
        return workerSocket != null;
    }

    synchronized void start() throws Exception {
        if (launcherThread != null) {
            throw new Exception("Can not start the ActiveMQ broker while it is running.");
        }

        // assemble our installed broker configuration properties
        File confDir = new File(activeMQDir, "conf");
        confDir.mkdirs();

        Properties props = new Properties();
        File propsFile = new File(confDir, "installed.properties");

        // Existing keys in the file are kept; only the keys set below are overwritten before the
        // file is stored again.
        if (propsFile.exists()) {
            FileInputStream propsInput = new FileInputStream(propsFile);
            try {
                props.load(propsInput);
            }
            finally {
                propsInput.close();
            }
        }

        props.setProperty("broker.uri", brokerUri);
        props.setProperty("install.keystore", keystoreFile.getCanonicalPath());
        props.setProperty("install.keystore.password", CryptStringUtil.encrypt(keystorePwd));
        props.setProperty("install.server.jms.secure", String.valueOf(isSecure));
        props.setProperty("install.server.jms.mutualAuth", String.valueOf(isMutualAuth));

        // Both system properties must be set, since Properties.setProperty throws
        // NullPointerException for a null value.
        props.setProperty("install.server.ssl.enabledProtocols", System.getProperty("install.server.ssl.enabledProtocols"));
        props.setProperty("install.server.ssl.enabledCiphers", System.getProperty("install.server.ssl.enabledCiphers"));

        FileOutputStream propsOutput = new FileOutputStream(propsFile);
        try {
            props.store(propsOutput, null);
        }
        finally {
            propsOutput.close();
        }

        // listen for child connection to determine if it starts up okay
        InetAddress loopback = InetAddress.getByName(null);
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the listener local.
        // The chosen port reaches the child through the launcher's command line.
        ServerSocket serverSocket = new ServerSocket(0, 0, loopback);
        pendingServerSocket = serverSocket;
        try {
            // launch ActiveMQ in a separate process using a daemon thread
            ActiveMQBrokerRunnable runnable = new ActiveMQBrokerRunnable(this, activeMQDir, serverSocket.getLocalPort());
            launcherThread = new Thread(runnable);
            launcherThread.setDaemon(true);
            // The thread starts before the accept below. That accept has no timeout and holds this
            // object's lock until the child connects, or until launcherThreadComplete() closes the
            // listener and makes accept throw.
            launcherThread.start();

            // wait for the child process to connect
            workerSocket = serverSocket.accept();
            log.info("ActiveMQ connected to server for shutdown monitoring.");
        }
        finally {
            // Only the listener is closed here; the accepted workerSocket stays open for shutdown
            // monitoring.
            pendingServerSocket = null;
            serverSocket.close();
        }
    }

    void shutdown()
    throws Exception {
        Thread launcherThread = null;
        // Both fields are cleared under the lock, so a later launcherThreadComplete() finds no
        // workerSocket and does not report an unexpected shutdown.
        synchronized (this) {
            launcherThread = this.launcherThread;
            Socket workerSocket = this.workerSocket;
            this.launcherThread = null;
            this.workerSocket = null;

            if (workerSocket != null) {
                log.info("Shutting down the ActiveMQ broker...");
                try {
                    // this will signal the child process to exit
                    workerSocket.close();
                }
                catch (Exception swallow) {
                }
            }
        }

        // wait for the thread to exit
        if (launcherThread != null) {
            // The join happens outside the lock because the launcher thread takes this lock in
            // launcherThreadComplete() before it ends. Joining inside the lock would wait forever.
            launcherThread.join();
        }
    }

    /**
     * shutdown() joins the old launcher thread before start() runs, so start() finds
     * launcherThread cleared and does not throw.
     */
    void restart()
    throws Exception {
        shutdown();
        // mark all agents offline before starting the broker again
        AgentManager manager = AgentManager.getInstance();
        manager.markAllAgentsOffline();
        start();
    }

    void launcherThreadComplete() {
        // end a pending accept in start() so the lock below can be taken
        ServerSocket serverSocket = pendingServerSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (Exception swallow) {
            }
        }

        // Reaching this block with workerSocket still set means shutdown() never cleared it, so
        // the child ended on its own.
        synchronized (this) {
            this.launcherThread = null;

            // handle any unexpected shutdowns
            if (this.workerSocket != null) {
                log.fatal("Unexpected shutdown of the ActiveMQ broker. Restart the broker to resume server and agent communication.");
                try {
                    this.workerSocket.close();
                }
                catch (Exception swallow) {
                }
                this.workerSocket = null;
            }
        }
    }
}
