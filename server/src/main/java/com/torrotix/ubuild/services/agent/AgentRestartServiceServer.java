/*
 * Runs agent restarts on a bounded pool of daemon worker threads and keeps two concurrent sets so
 * callers can see which agents are waiting and which are being restarted. restartAgents keeps only
 * the agents that have an endpoint and an online status, then passes each one to
 * addAgentForRestart. That method checks the SYSTEM_TAB permission, marks the agent as queued and
 * submits a RestartRunnable. On a worker thread the runnable moves the agent from the queued set
 * to the active set and opens a system unit of work. It then asks the agent to restart and pings
 * it every three seconds until it answers or a hundred checks pass.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ConcurrentHashSet;
import com.torrotix.integration.origami.commons.util.Exceptions;
import com.torrotix.integration.origami.commons.util.concurrent.Java6ThreadPoolExecutor;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.UBuildRuntimeException;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Enables the batch restarting of agents on a pool of restart threads.
 */
public class AgentRestartServiceServer extends AgentRestartService {
    private static final Logger log = Logger.getLogger(AgentRestartServiceServer.class);
    
    /**
     * Integer.getInteger reads this system property for both the core and the maximum pool size.
     * If the property is unset or not a number, the pool uses 5 threads.
     */
    private static final String MAX_CONCURRENT_RESTARTS_PROPERTY = "com.torrotix.ubuild.services.agent.AgentRestartService.maxConcurrentRestarts";

    /**
     * Because the core and maximum sizes are equal and the queue is unbounded, submissions beyond
     * the thread count wait in the queue. For example, with the default of 5, a sixth agent waits
     * until one of the first five restarts ends.
     */
    private final Java6ThreadPoolExecutor threadPool;
    /**
     * An agent enters this set when RestartRunnable calls startedRestartingAgent and leaves it in
     * finishedRestartingAgent, which runs in a finally block even when the restart fails.
     */
    private final Set<Agent> activeRestartSet = new ConcurrentHashSet<Agent>();
    /**
     * An agent is added here on submission and removed when its runnable starts. If the same agent
     * object is submitted twice, it has one entry but two runnables.
     */
    private final Set<Agent> queuedRestartSet = new ConcurrentHashSet<Agent>();
    
    /**
     * Only start and shutdown read or write this flag; submitting a restart does not consult it.
     */
    private boolean running;
    
    /**
     * Constructor.
     */
    public AgentRestartServiceServer() {
        threadPool = new Java6ThreadPoolExecutor(
            /* corePoolSize */
                Integer.getInteger(MAX_CONCURRENT_RESTARTS_PROPERTY, 5),
            /* maximumPoolSize */
                Integer.getInteger(MAX_CONCURRENT_RESTARTS_PROPERTY, 5),
            /* keepAliveTime */
                10, TimeUnit.SECONDS,
            /* workQueue */
            	new LinkedBlockingQueue<Runnable>(),
            /* threadFactory */
            	new NamedThreadFactory("AgentRestartThread", NamedThreadFactory.ThreadMode.DAEMON)
        );
        // With core threads allowed to time out, every idle worker ends after the 10-second
        // keep-alive, so an idle service holds no threads.
        threadPool.allowCoreThreadTimeOut(true);
        
        start();
    }


    /*
     * (non-Javadoc)
     * @see AgentRestartService
     */
    @Override
    public void addAgentForRestart(Agent agent) {
        // The permission check comes before any change to the sets or the pool. If it throws, the
        // agent is neither queued nor submitted.
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
        
        log.info("Agent " + agent.getName() + " is being added to the restart queue");
        
        // The agent is marked as queued before execute. Otherwise a worker that starts at once
        // could call remove before this add, and the agent would stay listed as queued after its
        // restart.
        queuedRestartSet.add(agent);
        
        threadPool.execute(new RestartRunnable(agent));
    }


    /*
     * (non-Javadoc)
     * @see AgentRestartService
     */
    @Override
    public Agent[] getAgentsBeingRestarted() {
        // Returns a snapshot array; later changes to the set do not affect it.
        return activeRestartSet.toArray(new Agent[0]);
    }


    /*
     * (non-Javadoc)
     * @see AgentRestartService
     */
    @Override
    public Agent[] getAgentsQueuedForRestart() {
        return queuedRestartSet.toArray(new Agent[0]);
    }


    /*
     * (non-Javadoc)
     * @see AgentRestartService
     */
    @Override
    public boolean isRestarting() {
        // Counts only workers that are running a restart right now, so agents still waiting in the
        // pool queue do not make this true.
        return threadPool.getActiveCount() > 0;
    }
    
    
    /*
     * (non-Javadoc)
     * @see AgentRestartService
     */
    @Override
    public void restartAgents(List<Agent> agents) throws Exception {
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);

        AgentManager agentMgr = AgentManager.getInstance();

        // Ensure all agents are actually there and online
        List<Agent> restartList = new ArrayList<Agent>();
        // The loop validates every agent before any is submitted, so submission happens only after
        // filtering the whole list.
        for (Agent agent: agents) {
            String endpoint = agent.getEndpointId();
            // Agents without an endpoint id are skipped without a log entry.
            if (endpoint != null) {
                try {
                    AgentStatus status = agentMgr.getAgentStatus(endpoint);
                    if (status.isOnline()) {
                    	restartList.add(agent);
                    } else {
                        log.info("Agent " + agent.getName() + " is not online and will not be restarted");
                    }
                } catch (Exception e) {
                    log.error("error getting version for agent: " + agent);
                }
            }
        }
        
        // The call succeeds only if at least one agent passed the filter. An empty input list, or
        // a list where no agent is online, throws the translated AgentsNotFoundForRestart message.
        // Each agent that passed goes through addAgentForRestart, so the permission is checked
        // again for each one.
        if (!restartList.isEmpty()) {
            for (Agent agent: restartList) {
                addAgentForRestart(agent);
            }
        } else {
        	String exceptionMsg = TranslateMessage.translate("AgentsNotFoundForRestart");
            throw new Exception(exceptionMsg);
        }
    }
    
    
    @Override
    public void shutdown() {
        if (running) {
            // shutdownNow interrupts running workers. The sleep in waitForRestartCompletion then
            // throws InterruptedException, which run catches and logs at info level.
            threadPool.shutdownNow();
            
            running = false;
        }
    }
    
    
    @Override
    public void start() {
        if (!running) {
            // Only sets the flag; the thread pool is created in the constructor, not here.
            running = true;
        }
    }
    
    
    void startedRestartingAgent(Agent agent) {
        queuedRestartSet.remove(agent);
        activeRestartSet.add(agent);
    }
    
    
    void finishedRestartingAgent(Agent agent) {
        activeRestartSet.remove(agent);
    }
    
    
    /**
     * Each instance restarts exactly one agent and reports its progress back through the enclosing
     * service's startedRestartingAgent and finishedRestartingAgent.
     */
    private class RestartRunnable implements Runnable {
        private final Agent agent;
        /**
         * Together with maxVersionCheckCount of 100, this allows up to 100 × 3000 ms = 300 seconds
         * of waiting, plus the time each ping takes.
         */
        private final long sleepPeriod = 3000; // 3 seconds
        private final int maxVersionCheckCount = 100;
        
        
        RestartRunnable(Agent agent) {
            this.agent = agent;
        }

        
        public void run() {
            Thread thread = Thread.currentThread();
            // The thread's base name is saved so the outer finally can restore it. This stops a
            // pooled thread from keeping the previous agent's name when it runs the next task.
            String threadName = thread.getName();
            
            try {
                thread.setName(threadName
                    + ": " + agent.getName() + " (endpoint=" + agent.getEndpointId() + ")");

                // The agent is marked active before the unit of work is opened. The finally at the
                // end of this block removes it again even if opening the unit of work fails.
                startedRestartingAgent(agent);

                try {
                    try {
                        UnitOfWork.createSystemUnitOfWork();
                    }
                    catch (Exception e) {
                        log.error(e);
                        // This return leaves before the try whose finally closes the unit of work,
                        // so close is not attempted when creation failed. finishedRestartingAgent
                        // still runs.
                        return;
                    }

                    try {
                        AgentControl agentControl = new AgentControl(agent.getEndpointId());

                        log.info("Restarting agent " + agent.getName() +
                            " (" + agent.getEndpointId() + ")");

                        // The restart request is sent first, and readiness is checked afterwards
                        // by polling, so a single agent can hold a worker for up to the full
                        // polling period.
                        agentControl.restartAgent();
                        
                        waitForRestartCompletion(agent.getEndpointId());
                    }
                    catch (InterruptedException e) {
                        log.info("Thread was interrupted: " + e.getMessage());
                    } 
                    catch (Exception e) {
                        log.error("Error restarting agent " + agent.getName() + ": " + e.getMessage(), e);
                    }
                    finally {
                        // Closes the unit of work opened above, whether the restart succeeded,
                        // failed or was interrupted.
                        UnitOfWork.getCurrent().close();
                    }
                }
                finally {
                    finishedRestartingAgent(agent);
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        
        /**
         * Sleeps before each ping, so the first check happens 3 seconds after the restart request.
         * A successful ping ends the loop. A UBuildRuntimeException counts as not back yet, unless
         * Exceptions.isCauseInterruption reports it as an interruption, in which case it is turned
         * into an InterruptedException. Other exception types propagate to run. The ping uses the
         * enclosing runnable's agent.
         */
        protected void waitForRestartCompletion(String endpointId) throws InterruptedException {
            // wait for the agent to restart
            int versionCheckCount = 0;
            boolean restartComplete = false;
            while (versionCheckCount < maxVersionCheckCount && !restartComplete) {
                if (log.isDebugEnabled()) {
                    log.debug("Waiting for restart");
                    log.debug("versionCheckCount=" + versionCheckCount + ", maxVersionCheckCount="
                            + maxVersionCheckCount + ", restartComplete=" + restartComplete
                            + ", sleepPeriod=" + sleepPeriod);
                }
                Thread.sleep(sleepPeriod);

                versionCheckCount++;

                // check whether the agent responds after it restarts
                try {
                    AgentManager.getInstance().ping(agent);

                    restartComplete = true;
                    if (log.isDebugEnabled()) {
                        log.debug("restartComplete=" + restartComplete);
                    }
                }
                catch (UBuildRuntimeException e) {
                    if (Exceptions.isCauseInterruption(e)) {
                        throw (InterruptedException) new InterruptedException().initCause(e);
                    }
                }
            }

            // A timeout is only logged, not thrown, so run treats it like a normal completion.
            if (restartComplete) {
                log.info("Restart success for agent " + agent.getName() +
                    " (" + agent.getEndpointId() + ")");
            }
            else {
                log.info("Restart failure for agent " + agent.getName() +
                    " (" + agent.getEndpointId() + ")");
            }
        }
    }
}
