/*
 * Runs a background daemon thread that repeatedly reconciles floating agent licenses: start
 * launches the loop, and stop clears the flag, interrupts the thread and joins it. Each pass,
 * cleanupLicenses reads state in one transaction as the system user. It deletes invalid agent
 * request records, collects floating agents that have no such records, and finds checked-out
 * floating license IDs that belong to no licensed agent, split into z/OS and other IDs. Only after
 * that transaction ends does it unlicense the collected agents, each in its own transaction, and
 * return the leftover licenses by type.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RCLLicenseCleaner implements LicenseCleaner {

    private static final Logger log = Logger.getLogger(RCLLicenseCleaner.class);

    /**
     * Pause between passes in milliseconds, read once from a system property when the class loads;
     * the default 5 * 60 * 1000 is 300000.
     */
    private static final long THREAD_SLEEP = Long.getLong("com.torrotix.ds.rcl.LicenseCleaner.sleep", 5 * 60 * 1000); // 5 minutes default

    /**
     * Set by start and never reset by stop, so calling start again after stop throws
     * IllegalStateException.
     */
    private Thread thread;

    /**
     * Volatile so the loop thread sees the false written by stop.
     */
    private volatile boolean running;

    private final AgentFactory agentFactory;

    private final AgentRequestRecordFactory agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();

    public RCLLicenseCleaner() {
        this.agentFactory = FactoryLookup.getAgentFactory();
    }

    @Override
    public synchronized void start() {
        log.debug("Starting LicenseCleaner");
        if (thread == null) {
            running = true;
            thread = new Thread() {

                @Override
                public void run() {
                    try {
                        while (running) {
                            log.debug("Cleaning up licenses...");
                            // Catching Throwable keeps one failed pass from ending the loop; the
                            // thread still sleeps and tries again.
                            try {
                                cleanupLicenses();
                            }
                            catch (Throwable t) {
                                log.error("Failed to cleanup authorized licences: " + t.getMessage(), t);
                            }
                            // An interrupt during this sleep leaves the loop through the outer
                            // InterruptedException catch.
                            Thread.sleep(THREAD_SLEEP);
                        }
                    }
                    catch (InterruptedException ignored) {}
                }
            };
            thread.setName("LicenseCleaner");
            // Daemon so this thread alone does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
        else {
            throw new IllegalStateException("LicenseCleaner already started");
        }
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            throw new IllegalStateException("LicenseCleaner not started");
        }
        else {
            running = false;
            thread.interrupt(); // Give the thread a chance to see the stop flag sooner
            try {
                // Waits until the loop thread exits, which may include finishing a pass already in
                // progress.
                thread.join();
            }
            catch (InterruptedException ignored) {}

            log.debug("LicenseCleaner stopped.");
        }
    }

    /**
     * Package-private, so one pass can also be run directly without starting the thread.
     */
    void cleanupLicenses() {
        Set<UUID> invalidFloatingLicenseIds = new HashSet<>();
        Set<UUID> invalidFloatingZosLicenseIds = new HashSet<>();
        Set<Agent> invalidFloatingAgents = new HashSet<>();

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Runs before the next query so that agents whose records were just deleted are
                // counted as having none.
                this.agentRequestRecordFactory.deleteInvalidAgentRequestRecords();
                invalidFloatingAgents.addAll(this.agentFactory.getFloatingAgentsWithNoAgentRequestRecords());

                Set<UUID> licensedAgentIds = new HashSet<>();
                List<Agent> licensedAgents = agentFactory.getAllLicensedAgents();
                for (Agent agent : licensedAgents) {
                    licensedAgentIds.add(agent.getId());
                }
                // Example: checked-out IDs {A, B, C} and licensed agents {A} leave {B, C}; if C is
                // a z/OS agent, the z/OS set is {C} and the floating set is {B}.
                invalidFloatingLicenseIds = LicenseServiceLookup.getLicenseUtil().getIdsForCheckedOutFloatingLicenses();
                invalidFloatingLicenseIds.removeAll(licensedAgentIds);
                invalidFloatingZosLicenseIds = getInvalidZosIds(invalidFloatingLicenseIds);
                invalidFloatingLicenseIds.removeAll(invalidFloatingZosLicenseIds);
            }
            finally {
                // Clears the system user even when a query throws.
                UserLookup.setUser(null);
            }
            txman.commit();
        }
        finally {
            // Always ends the transaction; if the reads threw, the exception propagates and the
            // steps below are skipped.
            txman.forceEnd();
        }

        // Runs after the read transaction ends, and only when it committed.
        unlicenseFloatingAgentsWithoutAgentRequestRecord(invalidFloatingAgents);
        returnLicensesForSet(invalidFloatingLicenseIds, UCDLicenseType.FLOATING);
        returnLicensesForSet(invalidFloatingZosLicenseIds, UCDLicenseType.ZOS_FLOATING);
    }

    private void returnLicensesForSet(Set<UUID> ids, UCDLicenseType type) {
        for (UUID id : ids) {
            returnLicense(id, type);
        }
    }

    private void unlicenseFloatingAgentsWithoutAgentRequestRecord(Set<Agent> invalidFloatingAgents) {
        TxManager txman = UDTxManagerLookup.get();
        for (Agent agent : invalidFloatingAgents) {
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    // Reloads the agent in this transaction's session because the collected
                    // instance came from the earlier, ended one.
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId());
                    if (log.isDebugEnabled()) {
                        log.debug("Unlicensing agent: " + agent.getName());
                    }
                    LicenseServiceLookup.getLicenseUtil().unlicenseAgent(agent);
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            catch (Exception e) {
                log.error("Unable to unlicense agent: " + agent.getName() + " : " + e.getMessage(), e);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private Set<UUID> getInvalidZosIds(Set<UUID> invalidIds) {
        Set<UUID> result = new HashSet<>();

        List<UUID> ids = new ArrayList<>(invalidIds);
        List<Agent> agents = agentFactory.getAgentsForIds(ids);
        for (Agent agent : agents) {
            // IDs that getAgentsForIds does not return as z/OS agents stay in the floating set.
            if (agent.isZOSAgent()) {
                result.add(agent.getId());
            }
        }

        return result;
    }

    private void returnLicense(UUID id, UCDLicenseType type) {
        if (log.isDebugEnabled()) {
            log.debug("Unlicensing agent with ID: " + id.toString());
        }
        try {
            LicenseServiceLookup.getLicenseUtil().returnLicense(id, type);
        }
        catch (LicenseException e) {
            // A check-in failure is logged only at debug level and does not stop the remaining
            // returns.
            log.debug(String.format("Unable to check in license for id: %s", id.toString()), e);
        }
    }
}
