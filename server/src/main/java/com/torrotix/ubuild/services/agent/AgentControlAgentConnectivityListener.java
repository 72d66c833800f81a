package com.torrotix.ubuild.services.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentConnectivityListener;
import com.torrotix.air.devilfish.common.StatusCode;

/**
 * A class to handle the results of a connectivity test.
 */
class AgentControlAgentConnectivityListener implements AgentConnectivityListener {
    private static final long serialVersionUID = 1L;
    /**
     * Must be the same object that runConnectivityTest waits on. Not written when the dialogue
     * holding this listener is stored: only the instance in memory has a waiter.
     */
    final transient Object lock;
    
    /**
     * This default is what the caller gets if neither callback fires before its wait ends. It is
     * volatile so the waiting thread sees a value written on the callback thread.
     */
    private volatile String response = "Test agent connection timed out";

    /**
     * Constructor.
     * @param lock
     */
    public AgentControlAgentConnectivityListener(Object lock) {
        this.lock = lock;
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentConnectivityListener#handleFailure(com.torrotix.air.devilfish.common.StatusCode)
     */
    public void handleFailure(StatusCode statusCode) {
        // The response is stored before notifying, so the woken waiter reads the new value.
        response = "Test agent connection failed with status code " + statusCode.toString();
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentConnectivityListener#handleSuccess(java.lang.String)
     */
    public void handleSuccess(String statusMessage) {
        response = statusMessage;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentConnectivityListener#handleTimeOut(java.lang.String)
     */
    public void handleTimeOut(String results) {
        response = results;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Returns the response this listener receives. Only valid after it has received one.
     * @return the response
     */
    public String getResponse() {
        return response;
    }
}
