/*
 * Chooses the broker mode once from JVM system properties and drives an out-of-process broker
 * through ActiveMQBrokerProcessManager. start(), stop() and restart() are synchronized on this
 * object, so they never overlap. Only the OutOfProcess mode creates a process manager, and stop()
 * and restart() act through it once start() has made one.
 */
package com.torrotix.ubuild.main.server.network.jms;

import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Main control point for starting/stopping the ActiveMQ broker for use by the server and agents
 * to communicate.
 */
public class ServerBrokerInterface implements BrokerInterface {
    private static final Logger log = Logger.getLogger(ServerBrokerInterface.class);

    private final SslSupport sslSupport;
    private final BrokerType brokerType;
    private ActiveMQBrokerProcessManager processMgr;

    public ServerBrokerInterface(SslSupport sslSupport) {
        this.sslSupport = sslSupport;

        // Boolean.getBoolean is true only when the property equals true, ignoring case.
        // startBroker wins, so setting both gives InProcess and setting neither gives Unmanaged.
        boolean startBroker = Boolean.getBoolean("install.server.startBroker");
        boolean launchBrokerProcess = Boolean.getBoolean("install.server.launchBrokerProcess");
        brokerType = (startBroker ? BrokerType.InProcess
                : (launchBrokerProcess ? BrokerType.OutOfProcess
                : BrokerType.Unmanaged));
    }

    @Override
    public BrokerType getType() {
        return brokerType;
    }

    @Override
    public synchronized void restart() throws Exception {
        if (processMgr != null) {
            log.info("Restarting ActiveMQ broker...");
            try {
                processMgr.restart();
                log.info("ActiveMQ broker restarted.");
            } catch (Exception e) {
                log.error("Error restarting ActiveMQ broker.", e);
                throw e;
            }
        } else {
            // With no manager yet, this is a first start, which does nothing unless the type is
            // OutOfProcess.
            start();
        }
    }

    @Override
    public synchronized void start() throws Exception {
        // only an out-of-process broker is launched from here
        if (BrokerType.OutOfProcess.equals(getType())) {
            // This relative path is resolved against the server's working directory.
            File activeMQDir = new File("../opt/apache-activemq");
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();

            // Each start replaces the previous manager reference.
            processMgr = new ActiveMQBrokerProcessManager(activeMQDir, settings, sslSupport);
            processMgr.start();
        }
    }

    @Override
    public synchronized void stop() throws Exception {
        if (processMgr != null) {
            processMgr.shutdown();
        }
    }
}
