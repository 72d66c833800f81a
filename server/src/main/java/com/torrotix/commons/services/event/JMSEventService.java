/*
 * Publishes events as JSON text on a JMS topic and dispatches every message received on that same
 * topic to registered listeners, so a server also receives its own events. start must be called
 * once, after the setters and before sendEvent; it opens one connection with separate consumer and
 * producer sessions. Messages arrive in onMessage on the provider's delivery thread, which
 * rebuilds each event and hands it to every listener whose type and criteria match. The
 * copy-on-write list lets that loop run while listeners are added or removed.
 */
package com.torrotix.commons.services.event;

import com.torrotix.commons.services.event.criteria.Criteria;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Sends events as JSON text messages on a JMS topic and hands every event received on it, this
 * server's own included, to the matching listeners. Configured with a connection factory and a
 * topic name, then started.
 */
public class JMSEventService implements EventService, MessageListener {

    private static final Logger log = Logger.getLogger(JMSEventService.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private ConnectionFactory connectionFactory;
    private String topicName = "DistributedEvents";
    private Connection connection;
    private Session producerSession;
    private MessageProducer producer;

    public JMSEventService() {
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Connects to the topic; events are received from now on.
     */
    public synchronized void start() throws JMSException {
        if (connection != null) {
            throw new IllegalStateException("JMSEventService is already started");
        }
        Connection newConnection = connectionFactory.createConnection();
        try {
            // The consumer gets its own session because a JMS session serves one thread, and
            // asynchronous delivery uses this one while sendEvent uses the producer session.
            Session consumerSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = consumerSession.createConsumer(consumerSession.createTopic(topicName));
            consumer.setMessageListener(this);
            producerSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = producerSession.createTopic(topicName);
            producer = producerSession.createProducer(topic);
            // Messages are delivered to onMessage only once the connection is started, after both
            // sessions are set up.
            newConnection.start();
            // connection is assigned only after every step succeeded; on failure the new
            // connection is closed and start may be called again.
            connection = newConnection;
        }
        catch (JMSException e) {
            newConnection.close();
            throw e;
        }
    }

    @Override
    public void registerEventListener(EventListener listener) {
        // Registering a listener already present does nothing, so it is not called twice for one
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(EventListener listener) {
        if (!listeners.remove(listener)) {
            log.warn("listener not found to deregister: " + listener);
        }
    }

    /**
     * Publishes the event on the topic.
     *
     * @throws IllegalStateException if the service is not started or the event can not be sent
     */
    @Override
    public synchronized void sendEvent(Event event) {
        if (producer == null) {
            throw new IllegalStateException("JMSEventService is not started");
        }
        try {
            // The properties travel as JSON text, which onMessage parses back into an event.
            producer.send(producerSession.createTextMessage(event.getProperties().toString()));
        }
        catch (JMSException e) {
            throw new IllegalStateException("Unable to send event " + event, e);
        }
    }

    @Override
    public void onMessage(Message message) {
        try {
            if (!(message instanceof TextMessage)) {
                log.warn("Ignoring message that is not text: " + message);
                return;
            }
            Event event = new Event(new JSONObject(((TextMessage) message).getText()));
            for (EventListener listener : listeners) {
                // A listener with no event type receives nothing.
                if (listener.getEventType() != null && listener.getEventType().equals(event.getEventType())
                        && Criteria.matches(event, listener.getCriteria())) {
                    try {
                        listener.handleEvent(event);
                    }
                    catch (RuntimeException e) {
                        log.error("Listener " + listener + " failed on " + event, e);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any other exception, such as text that is not valid JSON, is logged and the message
            // dropped, so it never reaches the JMS provider.
            log.error("Unable to read event message " + message, e);
        }
    }
}
