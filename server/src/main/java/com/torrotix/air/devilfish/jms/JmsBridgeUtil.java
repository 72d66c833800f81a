/*
 * Moves SaRawMsg objects over JMS in one of two forms: a Java-serialized ObjectMessage, or a
 * TextMessage carrying an Envelope. The Envelope has an encrypted serialized body and a plain
 * header holding to, from and apiKey. sendMessage stamps the sender URI, picks the form and tags
 * every outgoing message with an endpointId property equal to the destination host. receiveMessage
 * (acknowledging itself) and receiveMessageAsync (running on an Executor) pick a decoding path
 * from the message type and config. Both paths end in handleObject, which checks that JMS,
 * envelope and message addressing agree before calling the SaMessageReceiver.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.air.devilfish.common.ErrorMessage;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.jms.secure.BadMessageException;
import com.torrotix.air.securedata.Envelope;
import com.torrotix.air.securedata.EnvelopeCodec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecretUnavailableException;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Shared reusable logic for sending/receiving messages via JMS
 */
class JmsBridgeUtil {

    private static final Logger log = Logger.getLogger(JmsBridgeUtil.class);
    /**
     * Null after the no-argument constructor: then nothing is sent or accepted encrypted, and on
     * receive no endpoint mapping or encryption policy applies.
     */
    private final JmsBridgeUtilConfig config;
    /**
     * When non-null, the receive paths discard, and acknowledge, any message whose destination
     * does not match this agent; null turns that filtering off.
     */
    private final String localAgentId;
    
    /**
     * Plain mode only: ObjectMessages are sent and accepted, and any TextMessage is logged as
     * unsupported.
     */
    JmsBridgeUtil() {
        this.config = null;
        this.localAgentId = null;
    }
    
    JmsBridgeUtil(JmsBridgeUtilConfig config) {
        this.config = config;
        this.localAgentId = null;
    }
    
    /**
     * The only constructor that sets localAgentId; the id is passed to Check.nonNull before being
     * stored.
     */
    JmsBridgeUtil(JmsBridgeUtilConfig config, String localAgentId) {
        Check.nonNull(localAgentId);
        this.config = config;
        this.localAgentId = localAgentId;
    }
    
    void sendMessage(Session session, MessageProducer producer,
            String senderEndpointId, SaRawMsg msg)
            throws JMSException, URISyntaxException {
        final URI destinationUri = msg.getToUrl();
        // The destination host serves as the envelope's to header and as the endpointId property,
        // which topic selectors such as the one in JmsLegacyServerTopicListener filter on.
        final String host = destinationUri.getHost();
        final URI senderUri = new URI("jms", senderEndpointId, null, null);
        msg.setFromUrl(senderUri);
        
        if (log.isTraceEnabled()) {
            log.trace("Sending message to: " + destinationUri);
            final String scheme = destinationUri.getScheme();
            String path = destinationUri.getPath();
            if (path != null && path.startsWith("/")) {
                path = path.substring(1);
            }
            final String appName = msg.getAppName();
            final String action = msg.getType();
            final UUID dialogueId = msg.getDialogueId();
            log.trace("SaTransportJms.sendMessage() " + "scheme: " + scheme + ", " + "path: " + path + ", " + "host: " + host + ", " + "appName: " + appName + ", " + "action: " + action + ", " + "id: " + dialogueId);
        }
        
        // assume a bootstrap message has the destination as the sender endpoint id
        // as the agent receiving the message doesn't know who is sending it
        String agentId = host;
        if (!senderEndpointId.equals("00000000000000000000")) {
            agentId = senderEndpointId;
        }
        
        Message m;
        final DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
        // agentId picks the secret and API key below, so when encryption is chosen for an agent
        // with no secret, SecretUnavailableException escapes to the caller; it is unchecked, since
        // the method does not declare it.
        if (sendAsEncryptedMessage(agentId)) {
            try {
                SecretContainer container = new SecretContainerImpl(config.getSecret(agentId));
                if (container.getSecret() == null) {
                    throw new SecretUnavailableException("Secret key unavailable for agent endpoint ID " +
                            agentId);
                }
                // The whole SaRawMsg is serialized and becomes the body; only to, from and apiKey
                // travel in the clear header, which the receiver reads to choose a key before
                // decrypting.
                Envelope envelope = new Envelope(serialize(msg));
                Envelope.Header header = envelope.getHeader();
                header.setProperty("to", host);
                header.setProperty("from", senderEndpointId);
                header.setProperty("apiKey", config.getApiKey(agentId));
                EnvelopeCodec codec = EnvelopeCodec.builder()
                        .setSecret(container)
                        .build();
                // The envelope is encoded in place, then rendered as text for a TextMessage.
                codec.encodeBody(envelope);
                String text = envelope.toString();
                m = session.createTextMessage(text);
                if (log.isTraceEnabled()) {
                    log.trace("Sending: " + text);
                }
            }
            catch (GeneralSecurityException e) {
                // Security failures are rethrown unchecked, so the declared exceptions stay
                // JMSException and URISyntaxException.
                throw new RuntimeException(e);
            }
        }
        else {
            m = session.createObjectMessage(msg);
        }
        // Set for both forms; the receiver reads it back as jmsTo, and handleObject discards the
        // message unless it equals the message's to host.
        m.setStringProperty("endpointId", host);
        // The tracer brackets producer.send with the dialogue id, so its timing covers only the
        // send itself.
        tracer.willSendMessage(msg.getDialogueId());
        producer.send(m);
        tracer.didSendMessage(msg.getDialogueId());
    }
    
    /**
     * ackMessage starts true, so read errors, unsupported types and caught exceptions still end
     * with acknowledge in the finally block. Only a handler that returns false leaves the message
     * unacknowledged.
     */
    void receiveMessage(final SaMessageReceiver messageReceiver, final Message message) {

        boolean ackMessage = true;
        try {
            if (log.isTraceEnabled()) {
                log.trace("****************************************************");
                log.trace("Received message: " + message);
            }
            
            String jmsTo = getJMSToValue(message);
            // With a config, every TextMessage is taken as an envelope. ObjectMessages are
            // accepted only when alwaysEncrypt is off.
            if (canHandleAsEncryptedMessage(message)) {
                try {
                    TextMessage textMessage = (TextMessage) message;
                    // The text is turned back into UTF-8 bytes because Envelope.fromBytes parses
                    // bytes.
                    byte[] buffer = textMessage.getText().getBytes(IO.utf8());
                    if (log.isTraceEnabled()) {
                        log.trace("Received: " + new String(buffer, IO.utf8()));
                    }
                    // Only this result can clear ackMessage; if handleEncryptedMessage throws,
                    // ackMessage stays true and the message is acknowledged after the error is
                    // logged.
                    ackMessage = handleEncryptedMessage(messageReceiver, buffer, jmsTo);
                }
                catch (BadMessageException e) {
                    log.error("Error reading object from JMS message.", e);
                }
                catch (JMSException e) {
                    log.error("Error reading object from JMS message.", e);
                }
                catch (GeneralSecurityException e) {
                    log.error("Error reading object from JMS message: " +
                            "security layer failure.", e);
                }
            }
            else if (canHandleAsUnencryptedMessage(message)) {
                final ObjectMessage objectMessage = (ObjectMessage) message;
                try {
                    final Object object = objectMessage.getObject();
                    // Passed as unencrypted with no envelope addressing, so handleObject skips the
                    // envelope to/from checks but applies the encryption policy.
                    ackMessage = handleObject(messageReceiver, object, false, jmsTo, null, null);
                }
                catch (JMSException e) {
                    log.error("Error reading object from JMS message.", e);
                }
            }
            else {
                log.error("Received Unsupported JMS Message Type: " + message.getClass());
            }
            
        } finally {
            if (ackMessage) {
                try {
                    message.acknowledge();
                } catch (JMSException e) {
                    log.error("Error acknowledging the JMS message.", e);
                }
            }
        }
    }
    
    /**
     * The body and jmsTo are read on the calling thread, and only the handling runs on the
     * executor. The handlers' boolean results are dropped, and this method never calls
     * acknowledge.
     */
    void receiveMessageAsync(final SaMessageReceiver messageReceiver, final Message message,
            final Executor executor) {
        Runnable runner = null;

        String jmsTo = getJMSToValue(message);
        
        if (canHandleAsEncryptedMessage(message)) {
            try {
                TextMessage textMessage = (TextMessage) message;
                final byte[] buffer = textMessage.getText().getBytes(IO.utf8());
                if (log.isTraceEnabled()) {
                    log.trace("Received: " + new String(buffer, IO.utf8()));
                }
                runner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleEncryptedMessage(messageReceiver, buffer, jmsTo);
                        }
                        catch (BadMessageException e) {
                            log.error("Error reading object from JMS message: " +
                                    "message format error.", e);
                        }
                        catch (GeneralSecurityException e) {
                            log.error("Error reading object from JMS message: " +
                                    "security layer failure.", e);
                        }
                        catch (JMSException e) {
                            log.error("Error reading object from JMS message.", e);
                        }
                        catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                };
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message.", e);
            }
        }
        else if (canHandleAsUnencryptedMessage(message)) {
            final ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                final Object object = objectMessage.getObject();
                runner = new Runnable() {
                    @Override
                    public void run() {
                        handleObject(messageReceiver, object, false, jmsTo, null, null);
                    }
                };
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message.", e);
            }
        }
        else {
            log.error("Received Unsupported JMS Message Type: " + message.getClass());
        }
        
        // runner stays null when reading failed or the type is unsupported, so nothing is
        // submitted.
        if (runner != null) {
            executor.execute(runner);
        }
    }
    
    /**
     * Returns whether to acknowledge. Addressing mismatches and policy refusals return true, so a
     * discarded message is acknowledged. False comes from an exception while processing a SaRawMsg
     * or from an unrecognized object type. For example, with jmsTo a1 and a message to a1, a plain
     * message passes, while an envelope whose to header is a2 is discarded.
     */
    private boolean handleObject(SaMessageReceiver messageReceiver, Object object, boolean encrypted,
            String jmsTo, String envelopeTo, String envelopeFrom) {
        boolean ackMessage = false;
        
        if (object == null) {
            // received empty message object
            log.warn("Received empty message object. Ignoring the message.");
            ackMessage = true;
        } else if (object instanceof SaRawMsg) {
            final SaRawMsg saRawMsg = (SaRawMsg)object;
            try {
                final DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
                tracer.didReceiveMessage(saRawMsg.getDialogueId());

                // A null from or to URL throws here, and the catch below turns that into false,
                // leaving the message unacknowledged.
                String from = saRawMsg.getFromUrl().getHost();
                String to = saRawMsg.getToUrl().getHost();
                
                if (jmsTo == null) {
                    log.error("Discarding message with no JMS level address");
                    return true;
                }

                if (!jmsTo.equals(to)) {
                    log.error(String.format("Discarding message with mixed addressing: "
                            + "jmsTo=%s, messageTo=%s", jmsTo, to));
                    return true;
                }
                
                // envelopeTo and envelopeFrom are null on the plain path, so these two checks only
                // constrain decrypted messages.
                if (!(
                        envelopeTo == null
                        || envelopeTo.equals(to)
                        )
                        ) {
                    log.error(String.format("Discarding message with mixed addressing: "
                            + "envelopeTo=%s, messageTo=%s", envelopeTo, to));
                    return true;
                }
                
                if (!(
                        envelopeFrom == null
                        || envelopeFrom.equals(from)
                        )
                        ) {
                    log.error(String.format("Discarding message with mixed addressing: "
                            + "envelopeFrom=%s, messageFrom=%s", envelopeFrom, from));
                    return true;
                }
                
                // The agent for the policy check starts as the sender, is remapped through the
                // config's endpoint selector, and becomes localAgentId when one is set.
                String agentId = from;
                if (config != null) {
                    agentId = config.getEndpointForDecode(from, to);
                }
                
                // Here the local agent is compared with the message's to host, whereas
                // handleEncryptedMessage compares it with the endpoint mapped from the header.
                if (localAgentId != null) {
                    if (!localAgentId.equals(to)) {
                        log.error(String.format("Discarding message not destined for this agent: "
                                + "to=%s, localAgentId=%s", to, localAgentId));
                        return true;
                    }
                    else {
                        agentId = localAgentId;
                    }
                }
                
                // Only plain messages can be refused by policy; a message that arrived encrypted
                // always reaches the receiver.
                if (!encrypted && config != null && config.shouldEncrypt(agentId)) {
                    log.error("Discarding unencrypted message: message encryption is required for agent " +
                          agentId + ": " + config.getApiKey(agentId));
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("JmsBridgeUtil.onMessage() " + saRawMsg);
                    }
                    messageReceiver.handleMessage(saRawMsg);
                }
                // Reached after a refusal as well as after delivery, so a refused plain message is
                // acknowledged too; an exception from handleMessage skips this line.
                ackMessage = true;
            }
            catch (Exception e) {
                log.error("Failed to process JMS message. Not acknowledging the message.", e);
            }
        } else if (object instanceof ErrorMessage) {
            final ErrorMessage error = (ErrorMessage)object;
            log.error("Got error reply with status " + error.getStatusCode() +
                            " and original message " + error.getOriginalMessage());
            ackMessage = true; // ignored ErrorMessages should be acked
        } else {
            // ackMessage stays false here, so an unrecognized object is left unacknowledged.
            log.warn("Received unrecognized message object. Ignoring the message.");
        }

        return ackMessage;
    }

    /**
     * Java serialization of the whole object graph; an IOException, for instance from a
     * non-serializable field, comes back unchecked.
     */
    private byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(o);
            oout.close();
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure, including an unknown class, becomes a JMSException with the cause attached, so
     * callers report it through their JMSException handlers.
     */
    private Object deserialize(byte[] d) throws JMSException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(d);
            ObjectInputStream oin = new ObjectInputStream(in);
            Object o = oin.readObject();
            return o;
        }
        catch (Exception e) {
            JMSException je = new JMSException("Error deserializing message content");
            je.initCause(e);
            throw je;
        }
    }

    /**
     * Parses the envelope, filters by local agent using the endpoint mapped from the clear header,
     * and requires from and apiKey. It then fetches the secret for that API key and endpoint,
     * decodes and deserializes the body. Finally it hands the object to handleObject with the
     * header to/from, so that the decrypted URLs must match the header.
     */
    private boolean handleEncryptedMessage(SaMessageReceiver messageReceiver, byte[] buffer,
            String jmsTo)
            throws JMSException, BadMessageException, GeneralSecurityException {
        // Callers reach this only through canHandleAsEncryptedMessage, which already requires a
        // config.
        if (config == null) {
            throw new RuntimeException("JMSBridgeUtilConfig required for encrypted messages");
        }
        Envelope envelope = Envelope.fromBytes(buffer);
        Envelope.Header header = envelope.getHeader();
        String apiKey = header.getProperty("apiKey");
        String to = header.getProperty("to");
        String from = header.getProperty("from");
        
        // This filter runs before the from-null check, so getEndpointForDecode may see a null
        // from.
        if (localAgentId != null) {
            String agentId = config.getEndpointForDecode(from, to);
            if (!localAgentId.equals(agentId)) {
                log.error(String.format("Discarding message not destined for this agent: "
                        + "to=%s, localAgentId=%s", agentId, localAgentId));
                // Returning true acknowledges the discarded message so it is not left pending.
                return true;
            }
        }
        
        if (from == null) {
            String msg = "Error reading message: header missing 'from' property";
            if (apiKey != null) {
                msg += ": apiKey=" + apiKey;
            }
            throw new BadMessageException(msg);
        }
        
        if (apiKey == null) {
            throw new BadMessageException("Error reading message: header missing 'apiKey' property: from=" +
                    from);
        }
        
        // Unlike sendMessage, the key is found from the API key in the header rather than from the
        // config's API-key lookup.
        SecretContainer secret = new SecretContainerImpl(config.getSecretForDecode(apiKey, from, to));
        if (secret.getSecret() == null) {
            throw new BadMessageException("Error reading message: no secret key for API key: apiKey=" +
                    apiKey);
        }
        
        EnvelopeCodec codec = EnvelopeCodec.builder()
                .setSecret(secret)
                .build();

        try {
            codec.decodeBody(envelope);
        }
        catch (GeneralSecurityException e) {
            // Rewrapped to add the API key to the message while keeping the original cause.
            throw new GeneralSecurityException("Error decrypting message: apiKey=" + apiKey, e);
        }
        
        Object object = deserialize(envelope.getBody());
        
        boolean ackMessage = handleObject(messageReceiver, object, true, jmsTo, to, from);
        
        return ackMessage;
    }

    /**
     * Any failure to read the property yields null, and handleObject then discards the message as
     * having no JMS-level address.
     */
    private String getJMSToValue(Message message) {
        String jmsTo;
        try {
            jmsTo = message.getStringProperty("endpointId");
        }
        catch (JMSException e) {
            jmsTo = null;
        }
        return jmsTo;
    }

    private boolean canHandleAsEncryptedMessage(Message message) {
        if (config == null) {
            return false;
        }
        return (message instanceof TextMessage);
    }

    /**
     * Without a config, any ObjectMessage is accepted; alwaysEncrypt shuts this path off.
     */
    private boolean canHandleAsUnencryptedMessage(Message message) {
        if (config != null && config.isAlwaysEncrypt()) {
            return false;
        }
        return (message instanceof ObjectMessage);
    }

    /**
     * No config gives plain, alwaysEncrypt gives encrypted, and otherwise the config's per-agent
     * check decides.
     */
    private boolean sendAsEncryptedMessage(String agentId) {
        if (config == null) {
            return false;
        }
        if (config.isAlwaysEncrypt()) {
            return true;
        }
        return config.shouldEncrypt(agentId);
    }

}
