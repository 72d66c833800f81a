/*
 * Keeps one Smack XMPP connection and sends chat messages through it. start loads the stored
 * settings and opens or closes the connection to match them. It also subscribes to settings-change
 * events and starts the idle-disconnect thread. sendMessage connects on demand and retries. The
 * listener and the idle thread change connection state through the synchronized setConnected and
 * endSession.
 */
package com.torrotix.ubuild.services.im.xmpp;

import com.torrotix.commons.services.event.JMSEventService;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettings;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettingsFactory;
import com.torrotix.ubuild.services.ServiceLifecycleException;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XmppImServiceServer
    extends XmppImService
{
    /**
     * LOG
     */
    private static final Logger log = Logger.getLogger(XmppImServiceServer.class);

    /**
     * listener
     */
    private XmppSettingsStoredEventListener listener = null;

    /**
     * disconnectThread
     */
    private XmppDisconnectThread disconnectThread = null;

    /**
     * settings
     */
    protected XmppSettings settings = null;

    /**
     * last error message
     */
    private String lastErrorMessage = null;

    /**
     * isConnected
     */
    private boolean isConnected = false;

    /**
     * is sending message
     */
    private boolean isSendingMessage = false;

    /**
     * connection
     */
    private XMPPConnection connection = null;

    /**
     * connectionListener
     */
    private XmppConnectionListener connectionListener = null;

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void start()
        throws ServiceLifecycleException
    {
        try {
            XmppSettingsFactory factory = XmppSettingsFactory.getInstance();
            // The connection listener must exist before setXmppSettings, because that call may
            // already reach startSession, which registers this listener on the new connection.
            this.connectionListener = new XmppConnectionListener(this);

            // A PersistenceException from restore reaches the catch below, before the event
            // listener or disconnect thread exist.
            setXmppSettings(factory.restore());

            listener = new XmppSettingsStoredEventListener(this);
            JMSEventService jmsEventService =
                (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.registerEventListener(listener);

            disconnectThread = new XmppDisconnectThread(this);
            disconnectThread.start();
        }
        catch (PersistenceException e) {
            throw new ServiceLifecycleException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void stop()
        throws ServiceLifecycleException
    {
        // The thread is only interrupted, not joined; endSession is synchronized, so it cannot run
        // at the same time as a session call the thread has already entered.
        if (disconnectThread != null) {
            disconnectThread.interrupt();
        }
        endSession();
        if (listener != null) {
            JMSEventService jmsEventService =
                (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.removeEventListener(listener);
        }
    }

    /**
     * Returns the same field as getLastErrorMessage; sendMessage uses it as the fallback reason
     * when no send error was captured.
     */
    public String getLastConnectionError() {
        return lastErrorMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * @param lastErrorMessage 
     */
    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public boolean isConnected() {
        return isConnected;
    }

    synchronized public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    synchronized public boolean isSendingMessage() {
        return isSendingMessage;
    }

    synchronized public void setSendingMessage(boolean isSendingMessage) {
        this.isSendingMessage = isSendingMessage;
    }

    /**
     * XmppSettings
     */
    synchronized void setXmppSettings(XmppSettings settings) {
        this.settings = settings;
        // Settings marked as used force a reconnect with the new values. Settings present but
        // unused close any open connection. Null settings only log a message.
        if (settings != null && settings.getUsed()) {
            resetSession();
        }
        else if (settings != null) {
            endSession();
        }
        else {
            log.debug("XMPP IM is not configured!");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void sendMessage(String[] toRecipientArray, String message)
        throws UBuildException
    {
        try {
            // A null or empty recipient array only logs a warning and returns normally, without an
            // exception.
            if (toRecipientArray != null && toRecipientArray.length > 0) {
                for (String recipient : toRecipientArray) {
                    try {
                        sendMessage(recipient, message);
                    }
                    catch (IllegalStateException e) {
                        // A connection failure from the single-recipient call stops the loop for
                        // all remaining recipients. Any other failure is logged and skipped. For
                        // example, with recipients a and b, a UBuildException for a still lets b
                        // be sent.
                        throw e;
                    }
                    catch (Exception e) {
                        log.debug("Could not send XMPP IM to: " + recipient, e);
                        log.error("Could not send XMPP IM to: " + recipient);
                    }
                }
            }
            else {
                log.warn("XMPP IM not sent! No recipients found!");
            }
        }
        catch (Exception e) {
            // This outer catch also wraps the rethrown IllegalStateException, so callers always
            // receive a UBuildException.
            throw new UBuildException("Error sending XMPP IM: " + e.getMessage(), e);
        }
    }

    synchronized public void startSession() {
        try {
            // This step requires settings to be non-null. A NullPointerException here is not an
            // XMPPException, so it is not caught below.
            ConnectionConfiguration config =
                new ConnectionConfiguration(
                    settings.getHost(),
                    settings.getPort(),
                    settings.getDomain());

            connection = new XMPPConnection(config);
            connection.connect();
            connection.login(settings.getUserName(), settings.getPassword(), settings.getDomain());
            // The listener is added only after login succeeds, so connect or login failures do not
            // trigger its callbacks.
            connection.addConnectionListener(connectionListener);
            isConnected = true;
            lastErrorMessage = null;
        }
        catch (XMPPException e) {
            // A connection that opened but failed to log in is closed and discarded, and the
            // exception message is kept for getLastConnectionError; isConnected is left as it was.
            if (connection != null && connection.isConnected()) {
                connection.disconnect();
            }
            connection = null;
            lastErrorMessage = e.getMessage();
        }
    }

    synchronized public void resetSession() {
        endSession();
        startSession();
    }

    synchronized public void endSession() {
        if (connection != null) {
            // The listener is removed first, so this deliberate disconnect is not reported back as
            // a closed connection. When connection is null, the method does nothing.
            connection.removeConnectionListener(this.connectionListener);
            connection.disconnect();
            isConnected = false;
            connection = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void sendMessage(String user, String message)
        throws UBuildException
    {
        // The flag is set while this synchronized method holds the monitor, and isSendingMessage
        // is synchronized too, so the disconnect thread's check waits until the send finishes and
        // the finally clears the flag.
        setSendingMessage(true);
        try {
            // Up to three attempts. Only the first send failure logs and resets the session; later
            // failures just use up attempts. A null chat or a missing connection also uses up one
            // attempt each.
            int retry = 3;
            boolean failed = true;
            String messageError = null;
            if (connection == null) {
                startSession();
            }

            while (retry > 0 && failed) {
                if (connection != null && isConnected) {
                    Chat chat = connection.getChatManager().createChat(user, null);
                    if (chat != null) {
                        try {
                            chat.sendMessage(message);
                            failed = false;
                        }
                        catch (XMPPException e) {
                            if (retry == 3) {
                                log.error(e.getMessage(), e);
                                resetSession();
                            }
                            retry--;
                            messageError = e.getMessage();
                        }
                    } else {
                        retry--;
                    }
                }
                else {
                    // Trace when the server is unreachable: startSession fails, then three resets
                    // fail with retry going 3, 2, 1, 0. messageError falls back to the last
                    // connection error, and the null connection leads to the IllegalStateException
                    // below.
                    resetSession();
                    retry--;
                }
            }
            if (failed) {
                if (messageError == null) {
                    messageError = getLastConnectionError();
                }
                // An IllegalStateException marks "could not connect" apart from "connected but
                // send failed". The array overload relies on this difference to stop trying
                // further recipients.
                if (connection == null && !isConnected){
                    throw new IllegalStateException(
                        "We could not connect to the XMPP Server");
                }

                throw new UBuildException("Unable to connect to server/send message: "
                    + messageError);
            }
        }
        finally {
        	setSendingMessage(false);
        }
    }

    public void processMessage(Chat chat, Message message) {
    }
}
