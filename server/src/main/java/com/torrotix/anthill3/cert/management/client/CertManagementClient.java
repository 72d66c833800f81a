/*
 * Turns one JMS session, its producer and a temporary reply queue into a blocking
 * request-and-answer call. The constructor builds these once. Each public operation builds a
 * message and passes it to request, which adds a fresh correlation id and waits for the matching
 * answer. The methods are synchronized so that a second request cannot use the shared session in
 * the meantime. writeCert and readCert are exact mirrors of each other, and close must be the last
 * call.
 */
package com.torrotix.anthill3.cert.management.client;

import com.torrotix.integration.origami.commons.util.ssl.StoredX509Cert;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Logger;

/**
 * Asks the broker's certificate store, over JMS, for the peer certificates it did not trust and
 * has kept, and tells it to trust one. Each request goes to {@link #REQUEST_QUEUE_NAME} with the
 * operation in the {@link #OPERATION} property and a private reply queue; the answer carries the
 * certificate chains in its body, or the reason of a failure in the {@link #ERROR} property.
 * A chain is written as its authentication type, its length and each certificate's DER encoding.
 * Requests run one at a time.
 */
public class CertManagementClient {

    private static final Logger log = Logger.getLogger(CertManagementClient.class);

    public static final String REQUEST_QUEUE_NAME = "certManagementQueue";
    public static final String OPERATION = "operation";
    public static final String ALIAS = "alias";
    public static final String ERROR = "error";
    public static final String GET_STORED_UNTRUSTED_CERTS = "getStoredUntrustedCerts";
    public static final String TRUST_CERT = "trustCert";

    /** How long a request waits for its answer. */
    private static final long REPLY_TIMEOUT_MILLIS = 30 * 1000L;

    /**
     * Created once and reused by every request; answers are told apart by correlation id, not by
     * queue.
     */
    private final Session session;
    private final MessageProducer producer;
    private final TemporaryQueue replyQueue;
    private final MessageConsumer consumer;

    /**
     * @param connection a started connection to the broker
     */
    public CertManagementClient(Connection connection) throws JMSException {
        // With auto-acknowledge, each answer is acknowledged as receive returns it, so a dropped
        // stale answer is not delivered again.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(session.createQueue(REQUEST_QUEUE_NAME));
        replyQueue = session.createTemporaryQueue();
        consumer = session.createConsumer(replyQueue);
    }

    public synchronized StoredX509Cert[] getStoredUntrustedCerts() throws JMSException {
        // The request body is empty; the answer begins with the number of chains, and readCert
        // then reads each chain in turn.
        BytesMessage reply = request(session.createBytesMessage(), GET_STORED_UNTRUSTED_CERTS);
        StoredX509Cert[] result = new StoredX509Cert[reply.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = readCert(reply);
        }
        return result;
    }

    public synchronized void trustCert(StoredX509Cert cert, String alias) throws JMSException {
        BytesMessage message = session.createBytesMessage();
        message.setStringProperty(ALIAS, alias);
        writeCert(message, cert);
        // The answer's body is ignored: an answer with the matching id and no error property means
        // success.
        request(message, TRUST_CERT);
    }

    public synchronized void close() throws JMSException {
        // The consumer must be closed before its temporary queue can be deleted, and the session
        // goes last because it created the others.
        consumer.close();
        producer.close();
        replyQueue.delete();
        session.close();
    }

    private BytesMessage request(BytesMessage message, String operation) throws JMSException {
        String correlationId = UUID.randomUUID().toString();
        message.setStringProperty(OPERATION, operation);
        message.setJMSCorrelationID(correlationId);
        message.setJMSReplyTo(replyQueue);
        producer.send(message);

        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MILLIS;
        // Each wait is the time left before the deadline, so stale answers do not extend the
        // timeout: one that arrives after 10 seconds leaves a wait of about 20. The loop stops
        // before wait reaches 0, because receive(0) blocks with no limit.
        for (long wait = REPLY_TIMEOUT_MILLIS; wait > 0; wait = deadline - System.currentTimeMillis()) {
            Message reply = consumer.receive(wait);
            // Null means nothing arrived in the remaining time, so control falls through to the
            // timeout exception.
            if (reply == null) {
                break;
            }
            if (!correlationId.equals(reply.getJMSCorrelationID())) {
                // the late answer of an earlier request that timed out
                log.debug("Dropping certificate management answer " + reply.getJMSCorrelationID());
                continue;
            }
            // The server's failure reason becomes a JMSException that names the operation.
            String error = reply.getStringProperty(ERROR);
            if (error != null) {
                throw new JMSException("Certificate management " + operation + " failed: " + error);
            }
            return (BytesMessage) reply;
        }
        // Reached when receive returns null or the deadline passes; the message reports 30
        // seconds.
        throw new JMSException("No answer to certificate management " + operation + " within "
            + REPLY_TIMEOUT_MILLIS / 1000 + " seconds");
    }

    public static void writeCert(BytesMessage message, StoredX509Cert cert) throws JMSException {
        // For a chain of two certificates of 900 and 1100 bytes, the body holds the auth type as
        // UTF, then 2, 900, 900 bytes, 1100, 1100 bytes.
        X509Certificate[] chain = cert.getCertificates();
        message.writeUTF(cert.getAuthType());
        message.writeInt(chain.length);
        try {
            for (X509Certificate certificate : chain) {
                byte[] encoded = certificate.getEncoded();
                message.writeInt(encoded.length);
                message.writeBytes(encoded);
            }
        }
        catch (GeneralSecurityException e) {
            // Encoding failures are wrapped, so callers deal only with JMSException.
            throw jmsException("Cannot encode certificate", e);
        }
    }

    public static StoredX509Cert readCert(BytesMessage message) throws JMSException {
        String authType = message.readUTF();
        // The counts written by writeCert size the array and each byte buffer, so fields must be
        // read in exactly the order they were written.
        X509Certificate[] chain = new X509Certificate[message.readInt()];
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < chain.length; i++) {
                byte[] encoded = new byte[message.readInt()];
                message.readBytes(encoded);
                chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
            }
        }
        catch (GeneralSecurityException e) {
            throw jmsException("Cannot decode certificate", e);
        }
        return new StoredX509Cert(chain, authType);
    }

    private static JMSException jmsException(String message, Exception cause) {
        // The cause's text goes into the message and the cause itself is linked, so a caller sees
        // both.
        JMSException result = new JMSException(message + ": " + cause.getMessage());
        result.setLinkedException(cause);
        return result;
    }
}
