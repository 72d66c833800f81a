/*
 * Reports Smack connection events back to the owning XmppImServiceServer. A normal close clears
 * the service's connected flag. A close on error also stores the exception message as the
 * service's last error. Reconnection callbacks do nothing. The service adds this listener only
 * after a successful login in startSession and removes it in endSession before it disconnects, so
 * these callbacks fire only for drops it did not start itself.
 */
package com.torrotix.ubuild.services.im.xmpp;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;

class XmppConnectionListener
    implements ConnectionListener
{
    private static Logger log = Logger.getLogger(XmppConnectionListener.class);

    /**
     * xmppImServiceServer
     */
    private final XmppImServiceServer service;

    /**
     * Constructor
     */
    XmppConnectionListener(XmppImServiceServer service) {
        this.service = service;
    }

    XmppImServiceServer getService() {
        return service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionClosed() {
        log.debug("XMPP IM connection closed!");
        // The service field is final and set only by the constructor, so this check only skips
        // listeners built with a null service.
        if (getService() != null) {
            getService().setConnected(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionClosedOnError(Exception exception) {
        log.debug("XMPP IM connection closed: " + exception.getMessage());
        if (getService() != null) {
            // The message is recorded before the flag is cleared, so getLastErrorMessage and
            // getLastConnectionError explain why isConnected turned false.
            getService().setLastErrorMessage(exception.getMessage());
            getService().setConnected(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reconnectingIn(int seconds) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reconnectionSuccessful() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reconnectionFailed(Exception exception) {
    }
}
