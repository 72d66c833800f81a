/*
 * Serves certificate-management requests arriving over JMS by reading or updating an X.509
 * certificate store and sending one reply per request. The constructor opens a session, a producer
 * and a consumer on the request queue, then registers this object as the listener. Each message's
 * operation property selects either listing the untrusted certificates or trusting one under an
 * alias. Failures from the store become an error property on the reply instead of its body.
 */
package com.torrotix.ubuild.services.cert.management;

import com.torrotix.anthill3.cert.management.client.CertManagementClient;
import com.torrotix.integration.origami.commons.util.ssl.StoredX509Cert;
import com.torrotix.integration.origami.commons.util.ssl.X509CertStore;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Answers the requests of {@link CertManagementClient} on its queue from the broker's certificate
 * store, in the client's format.
 */
public class CertManagementListener implements MessageListener {

    private static final Logger log = Logger.getLogger(CertManagementListener.class);

    private final X509CertStore certStore;
    private final Session session;
    private final MessageProducer producer;

    /**
     * @param connection a connection to the broker; the listener's session closes with it
     */
    public CertManagementListener(Connection connection, X509CertStore certStore) throws JMSException {
        this.certStore = certStore;
        // The session is neither transacted nor manually acknowledged, so each request counts as
        // consumed once onMessage returns, whether or not its reply was sent.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // With no fixed destination, each send must name one, which lets a single producer reply
        // to any requester.
        producer = session.createProducer(null);
        // Registration comes last because onMessage may run as soon as the listener is set, and it
        // needs all three fields assigned.
        session.createConsumer(session.createQueue(CertManagementClient.REQUEST_QUEUE_NAME)).setMessageListener(this);
    }

    public void onMessage(Message message) {
        try {
            BytesMessage reply = session.createBytesMessage();
            // Copying the correlation ID lets the requester match this reply to its request.
            reply.setJMSCorrelationID(message.getJMSCorrelationID());
            String operation = message.getStringProperty(CertManagementClient.OPERATION);
            try {
                if (CertManagementClient.GET_STORED_UNTRUSTED_CERTS.equals(operation)) {
                    StoredX509Cert[] certs = certStore.getStoredUntrustedCerts();
                    // The count comes before the certificates so the reader knows how many to
                    // read; an empty store yields just 0.
                    reply.writeInt(certs.length);
                    for (StoredX509Cert cert : certs) {
                        CertManagementClient.writeCert(reply, cert);
                    }
                }
                else if (CertManagementClient.TRUST_CERT.equals(operation)) {
                    certStore.trustCert(CertManagementClient.readCert((BytesMessage) message),
                            message.getStringProperty(CertManagementClient.ALIAS));
                }
                else {
                    throw new IllegalArgumentException("Unknown operation " + operation);
                }
            }
            catch (Exception e) {
                log.warn("Certificate management " + operation + " failed", e);
                // Clearing discards any certificates already written, so an error reply carries
                // only the error property.
                reply.clearBody();
                reply.setStringProperty(CertManagementClient.ERROR, e.toString());
            }
            producer.send(message.getJMSReplyTo(), reply);
        }
        catch (JMSException e) {
            // If the reply cannot be built or sent, the failure is only logged and the requester
            // gets no answer.
            log.error("Cannot answer a certificate management request", e);
        }
    }
}
