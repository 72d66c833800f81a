package com.torrotix.ubuild.command.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.io.IOException;
import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * run() blocks until enough online agents carrying the configured property have been seen. Status
 * events arrive on another thread through handleEvent and reach run() through agentFoundQueue.
 */
public class WaitForAgentStartupRunnable 
implements EventListener, Runnable {
    /*
     * properties 
     */

    private static final Logger log = Logger.getLogger(WaitForAgentStartupRunnable.class);

    private EventService eventService;
    /** the minimum acceptable number of agents to wait for */
    private int minAgentCount = 0;
    /** true when the user aborts the command */
    private AtomicBoolean aborted = new AtomicBoolean(false);
    /** when an agent is found that meets prereqs, its put here */
    private BlockingQueue<Agent> agentFoundQueue = new LinkedBlockingQueue<Agent>();
    /** the property name to look for whose presence (if any) means an agent meets prereqs */
    private String propertyName = null;
    /** thread executing this runnable */
    private Thread executeThread;
    /** exception encountered in callback thread */
    private Throwable callbackException;

    public WaitForAgentStartupRunnable(Set<String> secureValues, EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * 
     * @return the number of agents required
     */
    public int getMinAgentCount() {
        return minAgentCount;
    }
    
    /**
     * 
     * @param minAgentCount the number of agents required
     */
    public void setMinAgentCount(int minAgentCount) {
        this.minAgentCount = minAgentCount;
    }

    /**
     * 
     * @return the queue where found agents go
     */
    public BlockingQueue<Agent> getAgentFoundQueue() {
        return agentFoundQueue;
    }

    /**
     * 
     * @param agentFoundQueue where found agents go
     */
    public void setAgentFoundQueue(BlockingQueue<Agent> agentFoundQueue) {
        this.agentFoundQueue = agentFoundQueue;
    }
    
    /**
     * 
     * @return the property name to look for, null if none
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * 
     * @param propertyName to search for, null for none
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Recording the running thread lets a failing callback interrupt it out of take().
        setExecuteThread(getCurrentThread());
        try {
            if (getMinAgentCount() > 0) {
                log.info("Waiting for at least " + getMinAgentCount() + " agents to become available...");
            }
            else {
                log.info("Waiting for any one agent in the configuration to become available...");
            }
            
            // A minimum of 0 means one agent is enough, and a minimum of 3 waits for three. A
            // negative minimum makes count negative, so the loop never runs.
            int count = getMinAgentCount() == 0 ? 1 : getMinAgentCount();
            // The abort flag and the callback error are checked only between takes. take() blocks
            // until an agent is queued or the thread is interrupted.
            while ((count > 0) && (!aborted.get()) && 
                    (getCallbackException() == null)) {
                try {
                    Agent agent = getAgentFoundQueue().take();
                    if (agent != null) {
                        count--;
                        log.info("Agent " + agent.getName() + " is now available!");
                    }
                }
                catch (InterruptedException ie) {
                    // don't care
                    break;
                }
            }
            // This point is reached on success, abort or interrupt. Only a failure saved by the
            // callback turns into an exception here, so an abort returns normally.
            Throwable exception = getCallbackException();
            if (exception != null) {
                throw new RuntimeException(exception.getMessage(), exception);
            }
        }
        finally {
            // The listener is removed however the wait ends, including when the callback error is
            // rethrown.
            stopListeningForEvents();
        }
    }
    
    /**
     * Handles the specified status change, presumed to be the agent coming online.
     * Checks to see if the agent is in a pool that meets the prereqs of the command
     * @param event the event to process
     */
    public void statusChanged(AgentStatusChangeEvent event) {
        try {
            if (event != null) {
                String endpoint = event.getEndpoint();
                AgentStatus status = event.getNewStatus();
                // Only events reporting an online status with an endpoint are considered. The
                // agent is queued only if its property has a non-empty value.
                if ((endpoint != null) && (status != null) && status.isOnline()) {
                    Agent agent = getAgentForEndpoint(endpoint);
                    if (hasProperty(agent, getPropertyName())) {
                        getAgentFoundQueue().put(agent);
                    }
                }
            }
        }
        catch (Throwable e) {
            // Any failure, including an agent not found for the endpoint, stops further events and
            // saves the error for run(). The waiting thread is then interrupted so run() rethrows
            // that error.
            stopListeningForEvents();
            setCallbackException(e);
            getExecuteThread().interrupt();
        }
    }

    public String getName() {
        return "Wait for Agent Startup Command";
    }

    public void abort()
    throws RuntimeException {
        // This sets the flag that run() checks before each take.
        synchronized(getAgentFoundQueue()) {
            aborted.set(true);
            
            // make the run method wake up so it can abort
            getAgentFoundQueue().notifyAll();
            Thread thread = getExecuteThread();
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
    
    /**
     * Stops listening for events
     */
    protected void stopListeningForEvents() {
        eventService.removeEventListener(this);
    }
    
    /**
     * @return the current thread. Extracted to a method to enable easier testing.
     */
    protected Thread getCurrentThread() {
        Thread result = null;
        result = Thread.currentThread();
        return result;
    }    

    /**
     * 
     * @param agent the agent to look in
     * @param propertyName the property name, null if none
     * @return true if the agent has the property
     * @throws PersistenceException on error looking for agent properties
     * @throws IOException on error looking for agent properties
     */
    protected boolean hasProperty(Agent agent, String propertyName) 
    throws PersistenceException, IOException {
        // A missing value and an empty value both count as not having the property.
        boolean result = false;
        
        AgentPropertyValue value = agent.getPropertyValue(propertyName);
        if ((value != null) && StringUtils.isNotEmpty(value.getValue())) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * 
     * @param endpoint the endpoint to find the agent for
     * @return the agent matching the specified endpoint, never null
     * @throws PersistenceException if the agent cannot be found in the db
     */
    protected Agent getAgentForEndpoint(String endpoint) throws PersistenceException {
        if (endpoint == null) {
            throw new IllegalArgumentException("Endpoint cannot be null");
        }
        // A null lookup result becomes a PersistenceException, so callers never receive null.
        Agent result = 
            AgentFactory.getInstance().restoreByEndpointId(endpoint);
         if (result == null) {
             throw new PersistenceException("Unable to locate agent for endpoint " 
                     + endpoint);
         }
        return result;
    }
    
    /**
     * Saves any exception so it can be handled good.
     * @param e the exception that arose in a callback thread
     */
    protected synchronized void setCallbackException(Throwable e) {
        // This is synchronized because the callback thread writes the error and the run() thread
        // reads it.
        callbackException = e;
    }
    
    /**
     * @return any exception that arose during a callback
     */
    protected synchronized Throwable getCallbackException() {
        return callbackException;
    }

    /**
     * @param executeThread the thread executing the command (by way of the run method)
     */
    protected void setExecuteThread(Thread executeThread) {
        this.executeThread = executeThread;
    }

    /**
     * @return returns the thread executing the command (by way of the run method)
     */
    protected Thread getExecuteThread() {
        return executeThread;
    }

    public void handleEvent(EventObject event) {
        if (event instanceof AgentStatusChangeEvent) {
            statusChanged((AgentStatusChangeEvent)event);
        }
    }

    /**
     * Only events of this class are requested. handleEvent still checks the type before casting.
     */
    public Class getEventClass() {
        return AgentStatusChangeEvent.class;
    }

    public Criteria[] getCriteria() {
        return null;
    }

}
