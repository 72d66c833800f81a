/*
 * Drops idle XMPP connections: every 300000 ms (five minutes) it ends the service's session unless
 * a send is in progress, and the next sendMessage reconnects on demand.
 */
package com.torrotix.ubuild.services.im.xmpp;

// Periodically ends the XMPP session when no message is being sent
class XmppDisconnectThread
    extends Thread
{
    /**
     * xmppImServiceServer
     */
    private final XmppImServiceServer service;

    /**
     * Constructor
     */
    XmppDisconnectThread(XmppImServiceServer service) {
        this.service = service;
        this.setName("XMPP IM Disconnect Monitor");
    }

    private XmppImServiceServer getService() {
        return service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        boolean abort = false;
        while (!abort) {
            try {
                // An interrupt during the sleep sets abort, but the loop body still runs once
                // more, so one last idle check and endSession happen before the thread exits.
                Thread.sleep(300000);
            }
            catch (InterruptedException ie) {
                abort = true;
            }
            if (getService() != null && !getService().isSendingMessage()) {
                getService().endSession();
            }
            // The caught InterruptedException clears the interrupt flag, so this check only
            // catches interrupts that arrive after the sleep returns.
            if (this.isInterrupted()) {
                abort = true;
            }
        }
    }
}
