/*
 * Keeps one process-wide message-broker connection and a cert management client built on it, and
 * forwards two cert queries to that client. start() reads the broker URL from the
 * install.server.brokerUrl system property, stops any current instance, then builds a new one.
 * stop() closes the client and then the connection, and clears the singleton even if closing
 * throws. getInstance returns null before a successful start and after stop.
 */
package com.torrotix.ubuild.services.cert.management;

import com.torrotix.anthill3.cert.management.client.CertManagementClient;
import com.torrotix.integration.origami.commons.util.ssl.StoredX509Cert;
import com.torrotix.ubuild.services.cleanup.CleanupService;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class CertManagementService {

    //**********************************************************************************************
    // SINGLETON
    //**********************************************************************************************
    protected static final Logger log = Logger.getLogger(CleanupService.class);
    protected static CertManagementService instance = null;

    public static synchronized CertManagementService getInstance() {
        return instance;
    }

    public static synchronized void start() throws JMSException {
        if (instance != null) {
            stop();
        }
        String brokerUrl = System.getProperty("install.server.brokerUrl");

        // If the constructor throws, instance stays null, because any previous instance was
        // already cleared by stop.
        instance = new CertManagementService(brokerUrl);
    }

    public static synchronized void stop() throws JMSException {
        if (instance != null) {
            try {
                instance.stopInstance();
            }
            finally {
                instance = null;
            }
        }
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final CertManagementClient certClient;
    private final Connection connection;

    private CertManagementService(String brokerUrl) throws JMSException {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);

        connection = connectionFactory.createConnection();
        // The flag closes the connection when start or client construction throws, so a failed
        // constructor leaves no open connection behind.
        boolean started = false;
        try {
            connection.start();

            certClient = new CertManagementClient(connection);
            started = true;
        }
        finally {
            if (!started) {
                connection.close();
            }
        }
    }

    /**
     * The client is closed before the connection it uses; the finally block still closes the
     * connection when closing the client throws.
     */
    private void stopInstance() throws JMSException {
        try {
            certClient.close();
        }
        finally {
            connection.close();
        }
    }

    public StoredX509Cert[] getStoredUntrustedCerts() throws JMSException {
        return certClient.getStoredUntrustedCerts();
    }

    public void trustCert(StoredX509Cert cert, String alias) throws JMSException {
        certClient.trustCert(cert, alias);
    }
}
