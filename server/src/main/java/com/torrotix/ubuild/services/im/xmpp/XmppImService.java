/*
 * Abstract entry point for sending instant messages over XMPP. Callers obtain the single shared
 * implementation through getInstance. It is created on first use from the Spring bean
 * "xmpp-im-service" and then cached in a static field for all later calls.
 */
package com.torrotix.ubuild.services.im.xmpp;

import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.services.ServiceLifecycleException;
import com.torrotix.ubuild.spring.SpringSupport;

public abstract class XmppImService {
    /**
     * xmppImService
     */
    private static XmppImService instance;

    public static XmppImService getInstance() {
        // The first check runs without locking to keep the common path cheap, and createInstance
        // checks again under the class lock, so concurrent first calls fetch the bean only once.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * create instance
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            // The cast throws ClassCastException if the configured bean is not an XmppImService,
            // and instance then stays null.
            instance = (XmppImService) SpringSupport.getInstance().getBean("xmpp-im-service");
        }
    }

    /**
     * start
     */
    public abstract void start() throws ServiceLifecycleException;

    /**
     * stop
     */
    public abstract void stop() throws ServiceLifecycleException;

    public abstract boolean isConnected();

    public abstract String getLastErrorMessage();

    public abstract String getLastConnectionError();

    /**
     * send message
     */
    public abstract void sendMessage(String[] recipients, String message)
        throws UBuildException;

    /**
     * send message
     */
    public abstract void sendMessage(String user, String message)
        throws UBuildException;
}
