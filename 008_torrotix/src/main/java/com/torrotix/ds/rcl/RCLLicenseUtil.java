/*
 * Manages license checkout and return against a remote license server for this server and for
 * deployment agents, and keeps a shared set of agent IDs that hold floating licenses. On some CPU
 * architectures the license client, thread pool, floating set and authorized-agent services are
 * all left null, and methods then report DISABLED or do nothing. Server licensing works in one
 * pass: pick a primary type from the URL, pick a secondary type that excludes the primary, check
 * both out, and store them in SystemConfiguration. Agent licensing is deferred. LicenserRunner
 * tasks are queued to run after the current transaction commits, and each one sends authorized
 * types to an AuthorizedAgentLicenseService and all other types to a thread pool. There, a
 * Licenser locks the agent row in its own transaction and licenses or unlicenses it as the system
 * user.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.rcl.authorized.AuthorizedAgentLicenseService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.Os;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.LockOptions;

/**
 * Manages server and agent license checkout using the RCL library.
 */
public class RCLLicenseUtil
implements LicenseUtil {

    private static final Logger log = Logger.getLogger(RCLLicenseUtil.class);

    /**
     * Line separator used inside license log entry text built by Licenser and logError.
     */
    private static final String NL = "\r\n";

    /**
     * Core and maximum pool size are equal and the queue is unbounded, so the pool stays at this
     * many threads and extra licensing tasks wait in the queue.
     */
    private static final int MAX_POOL_SIZE = 15;
    private static final long KEEP_ALIVE = 15; // seconds

    /**
     * IDs of agents that currently hold a FLOATING or ZOS_FLOATING license; pool threads change it
     * concurrently, hence the synchronized wrapper. Null on unsupported architectures.
     */
    private final Set<UUID> checkedOutFloatingLicenses;
    /**
     * Null on unsupported architectures; isConnected then reports false and the server and agent
     * license methods skip checkout.
     */
    private final UCDRclWrapper rcl;
    private final AuthorizedAgentLicenseService authorizedAgentLicenseService;
    private final AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService;
    private final ExecutorService exec;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AgentFactory agentFactory;

    /**
     * Creates a new instance of RCLLicenseUtil.
     */
    public RCLLicenseUtil() {
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.agentFactory = FactoryLookup.getAgentFactory();
        // On s390x, s390 or ppc64le every licensing field is set to null, while the two factories
        // are still looked up.
        if (isRCLSupportedArch()) {
            this.rcl = new UCDRclWrapper();
            // The wrapper is initialised here, before reconnect() or any license call tries to use
            // it.
            this.rcl.init();
            this.exec = new ThreadPoolExecutor(MAX_POOL_SIZE,
                    MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(
                            "LicenseUtil", NamedThreadFactory.ThreadMode.DAEMON));
            this.checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
            this.authorizedAgentLicenseService = AuthorizedAgentLicenseService.initService(UCDLicenseType.AUTHORIZED);
            this.zosAuthorizedAgentLicenseService = AuthorizedAgentLicenseService.initService(UCDLicenseType.ZOS_AUTHORIZED);
        }
        else {
            this.rcl = null;
            this.exec = null;
            this.checkedOutFloatingLicenses = null;
            this.authorizedAgentLicenseService = null;
            this.zosAuthorizedAgentLicenseService = null;
        }
    }

    /**
     * Creates a new instance of RCLLicenseUtil with the given collaborators.
     *
     * @param  rcl  The underlying RCL library instance.
     * @param  exec  The ThreadPoolExecutor used to run RCL operations asynchronously.
     * @param  authorizedAgentLicenseService  The AuthorizedAgentLicenseService instance used to run authorized agent license operations asynchronously.
     * @param  zosAuthorizedAgentLicenseService  The AuthorizedAgentLicenseService instance used to run z/OS authorized agent license operations asynchronously.
     */
    RCLLicenseUtil(UCDRclWrapper rcl, ThreadPoolExecutor exec, AuthorizedAgentLicenseService authorizedAgentLicenseService, AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService) {
        // Takes its collaborators as given and skips the architecture check, so a null rcl here
        // turns licensing off just as it does on an unsupported architecture.
        this.rcl = rcl;
        this.exec = exec;
        this.authorizedAgentLicenseService = authorizedAgentLicenseService;
        this.zosAuthorizedAgentLicenseService = zosAuthorizedAgentLicenseService;
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.agentFactory = FactoryLookup.getAgentFactory();
        this.checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
    }

    @Override
    public boolean isConnected() {
        return rcl != null && rcl.isConnected();
    }

    @Override
    public void reconnect() {
        // A failed connect is only logged; the license refresh below still runs against whatever
        // state the client is left in.
        try {
            if (rcl != null) {
                rcl.connect(SystemConfiguration.getInstance().getRclServerUrl());
            }
        }
        catch (LicenseException e) {
            log.warn("Failed to reconnect to RLKS: " + e.getMessage(), e);
        }

        // check the server license even if the agent licenses haven't changed
        UCDLicenseType orgLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        // The type is read before and after the refresh so that a change of server license can be
        // detected.
        refreshServerLicense();
        UCDLicenseType newLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        // Same type: agents are re-licensed with their current types. A changed type instead drops
        // every licensed agent to NONE.
        if (orgLicenseType == newLicenseType) {
            refreshAgentLicenses();
        }
        else {
            // The server license type changed, so unlicense all licensed agents
            for (Agent agent : agentFactory.getAllLicensedAgents()) {
                // A NONE request for an agent that holds AUTHORIZED or ZOS_AUTHORIZED goes to the
                // matching authorized service, not to the thread pool; see asyncLicenseAgent.
                UDTxManagerLookup.get().queuePostCommitWork(buildLicenser(agent, UCDLicenseType.NONE, null));
            }
        }
    }

    @Override
    public void refreshServerLicense() {
        String url = SystemConfiguration.getInstance().getRclServerUrl();

        UCDLicenseType primaryLicenseType = getServerPrimaryLicense(url);

        // The secondary lookup excludes the primary. For example, a primary of SERVER_PATTERNS
        // skips the patterns check, so SERVER_AUTHORIZED is picked next if available. With rcl
        // null this call returns DISABLED.
        UCDLicenseType secondaryLicenseType = findServerLicenseType(url, primaryLicenseType);

        // Checkout is only tried for a real primary. licenseServer returns NONE when checkout
        // fails, so the stored types reflect what was actually checked out.
        if (primaryLicenseType != UCDLicenseType.DISABLED && primaryLicenseType != UCDLicenseType.NONE) {
            primaryLicenseType = licenseServer(SystemConfiguration.getInstance().getServerUniqueId(), primaryLicenseType);
            if (secondaryLicenseType != UCDLicenseType.NONE) {
                secondaryLicenseType = licenseServer(SystemConfiguration.getInstance().getServerUniqueId(), secondaryLicenseType);
            }
        }

        SystemConfiguration.getInstance().setServerLicenseType(primaryLicenseType);
        SystemConfiguration.getInstance().setServerLicenseBackupType(secondaryLicenseType);
    }

    @Override
    public void refreshAgentLicenses() {
        if (log.isTraceEnabled()) {
            log.trace("Refreshing agent licenses...");
        }

        // get the transaction manager for this thread
        TxManager txman = UDTxManagerLookup.get();

        // Only agents that already hold a license are refreshed; unlicensed agents are left alone.
        List<Agent> agentsToRefresh = agentFactory.getAllLicensedAgents();

        // for each agent, queue a task to re-license it after commit
        for (Agent agent : agentsToRefresh) {
            // Re-requests the agent's current type; the task runs after this thread's transaction
            // commits, not at once.
            Runnable runnable = buildLicenser(agent, agent.getLicenseType(), null);
            txman.queuePostCommitWork(runnable);
        }
    }

    @Override
    public UCDLicenseType getServerPrimaryLicense(String url) {
        // The architecture check comes first, so DISABLED wins over every URL case below.
        if (!this.isRCLSupportedArch()) {
            log.info("Disabling RCL licensing");
            return UCDLicenseType.DISABLED;
        }
        // StringUtils.isEmpty treats both null and "" as empty, so a missing URL yields NONE.
        if (StringUtils.isEmpty(url)) {
            return UCDLicenseType.NONE;
        }
        else if ("#DEVMODE#".equals(url)) {
            return UCDLicenseType.DISABLED;
        }
        else if ("27000@licenses.example.com".equals(url)) {
            return UCDLicenseType.NONE;
        }
        else {
            return findServerLicenseType(url);
        }
    }

    @Override
    public UCDLicenseType findServerLicenseType(String url) {
        // A null primary means no type is excluded. It is also the only case in which SERVER_PVU
        // is considered and a failed lookup is logged as an error.
        return findServerLicenseType(url, null);
    }

    @Override
    public UCDLicenseType findServerLicenseType(String url, UCDLicenseType primary) {
        // Stays NONE when no branch below matches or the client throws
        // UnsupportedOperationException.
        UCDLicenseType result = UCDLicenseType.NONE;
        if ("#DEVMODE#".equals(url) || rcl == null) {
            return UCDLicenseType.DISABLED;
        }

        // we expect there to be a server with the proper license!
        try {
            if (log.isTraceEnabled()) {
                // The full feature list is only fetched when trace logging is on.
                List<String> features = rcl.getAvailableFeatures();
                StringBuilder builder = new StringBuilder("Found the following Features: ");
                for (String feature : features) {
                    builder.append(feature).append('\n');
                }
                log.trace(builder.toString());
            }

            // Preference order is patterns, authorized, PVU, floating; the first available type
            // not excluded by the primary wins. A FLOATING feature is reported as SERVER_FLOATING.
            if (rcl.hasLicense(UCDLicenseType.SERVER_PATTERNS) && primary != UCDLicenseType.SERVER_PATTERNS) { // has uDeploy pattern license
                result = UCDLicenseType.SERVER_PATTERNS;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_AUTHORIZED) && primary != UCDLicenseType.AUTHORIZED) { // has authorized license
                result = UCDLicenseType.SERVER_AUTHORIZED;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_PVU) && primary == null) { // has uDeploy PVU license
                result = UCDLicenseType.SERVER_PVU;
            }
            else if (rcl.hasLicense(UCDLicenseType.FLOATING) && primary != UCDLicenseType.FLOATING) { // has floating license
                result = UCDLicenseType.SERVER_FLOATING;
            }
            else if (primary == null) {
                log.error("Unable to determine server license type");
            }

            if (log.isDebugEnabled()) {
                log.debug("Found server license type: " + result);
            }
        }
        catch(UnsupportedOperationException e) {
            log.warn("Expected RCL connection but no connection was made");
        }

        log.info("Found server license type: " + result);
        return result;
    }


    @Override
    public UCDLicenseType licenseServer(String serverId, UCDLicenseType newLicense) {

        // Only these three server types are checked out. SERVER_FLOATING, NONE and DISABLED pass
        // through unchanged with no checkout.
        if (rcl != null &&
                (newLicense == UCDLicenseType.SERVER_AUTHORIZED
                || newLicense == UCDLicenseType.SERVER_PVU
                ||newLicense == UCDLicenseType.SERVER_PATTERNS)) {
            try {

                License licenseForServer = rcl.getLicenseForServer(serverId, newLicense);
                rcl.checkout(licenseForServer);
            }
            catch (LicenseException e) {
                // On failure a license log entry is written in a transaction begun here, and the
                // finally block then always logs and downgrades the result to NONE. If writing the
                // entry throws, that exception propagates after the finally instead of a value
                // being returned.
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    txman.begin();
                    try {
                        getLicenseFactory().createLicenseLogEntry("Unable to license server: " + serverId + " " + e.getMessage());
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                }
                finally {
                    log.error(e);
                    newLicense = UCDLicenseType.NONE;
                }
            }
        }

        return newLicense;
    }

    @Override
    public void unlicenseServer(String serverId, UCDLicenseType oldLicense) {
        // Checks in only the same three server types that licenseServer checks out.
        if (rcl != null &&
                (oldLicense == UCDLicenseType.SERVER_PVU
                || oldLicense == UCDLicenseType.SERVER_AUTHORIZED
                || oldLicense == UCDLicenseType.SERVER_PATTERNS)) {
            try {
                License licenseForServer = rcl.getLicenseForServer(serverId, oldLicense);
                rcl.checkin(licenseForServer);
            }
            catch (LicenseException e) {
                // A failed check-in is only logged; the caller is not told.
                log.error("Failed to unlicense server", e);
            }
        }
    }

    @Override
    public void unlicenseAgent(Agent agent) {
        UCDLicenseType licenseType = agent.getLicenseType();
        // Authorized licenses are held by AuthorizedAgentLicenseService; asyncLicenseAgent routes
        // their unlicense requests there instead of here.
        if (licenseType == UCDLicenseType.AUTHORIZED || licenseType == UCDLicenseType.ZOS_AUTHORIZED) {
            throw new UnsupportedOperationException(String.format("Authorized agents must be unlicensed via an AuthorizedAgentLicenseService (agent: %s)", agent.getId()));
        }
        // NONE and PROVISIONED hold nothing to return. With rcl null the agent's type is left
        // untouched.
        if (rcl != null &&  licenseType != UCDLicenseType.NONE && licenseType != UCDLicenseType.PROVISIONED) {
            // licenseAgent never checks out a license for z/OS RD&T agents, so only the stored
            // type is reset.
            if (agent.isZOS_RDTAgent()) {
                agent.setLicenseType(UCDLicenseType.NONE);
                return;
            }
            try {
                License license = rcl.getLicenseForAgent(agent, licenseType);
                rcl.checkin(license);
            }
            catch (Throwable e) {
                log.error("Unable to check-in license for agent: " + agent.getName() +
                    " (" + agent.getId() + ")", e);
            }
            // The type is read before the reset on the next step, so floating holders are removed
            // from the tracked set.
            if (agent.getLicenseType() == UCDLicenseType.FLOATING ||
                    agent.getLicenseType() == UCDLicenseType.ZOS_FLOATING) {
                checkedOutFloatingLicenses.remove(agent.getId());
            }
            agent.setLicenseType(UCDLicenseType.NONE);
        }
    }

    private void licenseAgent(Agent agent, UCDLicenseType desiredType)
        throws LicenseException {
        // Authorized types may only be licensed asynchronously, through the authorized services.
        if (desiredType == UCDLicenseType.AUTHORIZED || desiredType == UCDLicenseType.ZOS_AUTHORIZED) {
            throw new UnsupportedOperationException(String.format("Unsupported synchronous agent licensing. (%s)", desiredType.getFeatureString()));
        }

        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " will attempt to be licensed with " + desiredType);
        }

        // try to license the agent by checking out a license
        if (rcl != null && desiredType != UCDLicenseType.NONE) {
            if (agent.isZOS_RDTAgent()) {
                if (log.isTraceEnabled()) {
                    log.trace("Skipping license check-out for zOS RD&T");
                }
            }
            else {
                License license = rcl.getLicenseForAgent(agent, desiredType);
                // A LicenseException here propagates before setLicenseType, so the agent keeps its
                // old type; Licenser then sets NONE and logs the error.
                rcl.checkout(license);
                if (UCDLicenseType.FLOATING.equals(desiredType) ||
                        UCDLicenseType.ZOS_FLOATING.equals(desiredType)) {
                    // The ID is added only after a successful checkout, matching the removal in
                    // unlicenseAgent and returnLicense.
                    checkedOutFloatingLicenses.add(agent.getId());
                }
                if (log.isTraceEnabled()) {
                    log.trace("Checked-out license: " + desiredType + " with key: " + agent.getId());
                }
            }
        }

        agent.setLicenseType(desiredType);
        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " has been licensed with " + desiredType);
        }
    }

    @Override
    public Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        // Null when licensing is disabled for the architecture; an empty set is returned instead.
        if (checkedOutFloatingLicenses != null) {
            Set<UUID> result;
            // Copying a synchronizedSet needs its own monitor held, because the copy iterates the
            // set. Callers get a snapshot they may change freely.
            synchronized(checkedOutFloatingLicenses) {
                result = new HashSet<UUID>(checkedOutFloatingLicenses);
            }
            return result;
        }

        return new HashSet<UUID>();
    }

    /**
     * Attaches the message to the first process request found for the ID, trying component, then
     * application, then generic requests. Lookup failures are only traced, and the search moves on
     * to the next kind.
     */
    private void logError(String message, UUID requestId) {
        // without a request, the log entry has no process request reference
        if (requestId == null) {
            getLicenseFactory().createLicenseLogEntry(message);
            return;
        }

        try {
            ComponentProcessRequest compReq = deployRuntimeFactory.getComponentProcessRequest(requestId);
            if (compReq != null) {
                getLicenseFactory().createLicenseLogEntry(message, compReq);
                return;
            }
        }
        catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find component process request", e);
            }
        }

        try {
            ApplicationProcessRequest appReq = deployRuntimeFactory.getApplicationProcessRequest(requestId);
            if (appReq != null) {
                getLicenseFactory().createLicenseLogEntry(message, appReq);
                return;
            }
        }
        catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find application process request", e);
            }
        }

        try {
            ProcessRequest procReq = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
            if (procReq != null) {
                getLicenseFactory().createLicenseLogEntry(message, procReq);
                return;
            }
        }
        catch (IllegalArgumentException e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find generic process request", e);
            }
        }

        // really should never get here...
        log.error("Unable to find any process request with ID: " + requestId);
        // With no matching request, the ID is written into the message text so the entry still
        // points at it.
        getLicenseFactory().createLicenseLogEntry(message + NL + "Process Request: " + requestId);
    }

    /**
     * Returns the task without running it; callers in this class queue it as post-commit work.
     */
    @Override
    public LicenserRunner buildLicenser(Agent agent, UCDLicenseType desiredType, UUID requestId) {
        return new LicenserRunner(agent, desiredType, requestId);
    }

    /**
     * Checks its arguments in the constructor, so a null agent or type fails when the task is
     * built rather than later on a pool thread.
     */
    private class LicenserRunner
    implements Runnable {
        final Agent agent;
        final UCDLicenseType desiredType;
        final UUID requestId;

        LicenserRunner(Agent agent, UCDLicenseType desiredType, UUID requestId) {
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }
            if (desiredType == null) {
                throw new NullPointerException("Must supply a desired license type");
            }
            this.agent = agent;
            this.desiredType = desiredType;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            asyncLicenseAgent(agent, desiredType, requestId);
        }
    }


    /**
     * Routes each request. AUTHORIZED or ZOS_AUTHORIZED go to the matching service as a license
     * operation. NONE for an agent currently holding one of those goes there as an unlicense
     * operation. For example, a ZOS_AUTHORIZED agent asked for NONE goes to the z/OS service.
     * Anything else runs on the thread pool.
     */
    private void asyncLicenseAgent(final Agent agent, final UCDLicenseType desiredType, final UUID requestId) {
       if (desiredType == UCDLicenseType.AUTHORIZED) {
           authorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId());
       }
       else if (desiredType == UCDLicenseType.ZOS_AUTHORIZED) {
           zosAuthorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId());
       }
       else if (desiredType == UCDLicenseType.NONE && agent.getLicenseType() == UCDLicenseType.AUTHORIZED) {
           authorizedAgentLicenseService.queueUnlicenseAgentOperation(agent.getId());
       }
       else if (desiredType == UCDLicenseType.NONE && agent.getLicenseType() == UCDLicenseType.ZOS_AUTHORIZED) {
           zosAuthorizedAgentLicenseService.queueUnlicenseAgentOperation(agent.getId());
       }
       else {
           exec.submit(new Licenser(agent, desiredType, requestId));
       }
    }

    /**
     * Pool task that applies one license change inside its own transaction.
     */
    private class Licenser
    implements Runnable {
        final Agent agent;
        final UCDLicenseType desiredType;
        final UUID requestId;

        Licenser(Agent agent, UCDLicenseType desiredType, UUID requestId) {
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }
            if (desiredType == null) {
                throw new NullPointerException("Must supply a desired license type");
            }
            this.agent = agent;
            this.desiredType = desiredType;
            this.requestId = requestId;
        }

        /**
         * Licenses or unlicenses this agent in its own transaction.
         */
        @Override
        public void run() {
            // Create a new transaction for each agent to be licensed
            Agent agent = this.agent;
            TxManager txman = UDTxManagerLookup.get();
            // forceBegin gives each agent its own transaction on the pool thread, so one agent's
            // failure does not roll back another's change.
            txman.forceBegin();
            try {
                // The caller's user is kept and restored in the finally below, so the pool thread
                // is not left running as the system user.
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    // Agent is detached, load into session and get exclusive lock
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId(), LockOptions.UPGRADE);

                    // we have been asked to unlicense the agent
                    if (desiredType == UCDLicenseType.NONE) {
                        // A NONE request reaches here only when the agent's type seen at queue
                        // time was not an authorized one.
                        unlicenseAgent(agent);
                    }
                    // we have been asked to license the agent
                    else {
                        // try to license the agent by checking out a license
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Licenser: licesing agent: " + agent.getName());
                            }
                            licenseAgent(agent, desiredType);
                        }
                        catch (LicenseException e) {
                            log.warn("Unable to check-out license for agent " + agent.getName() +
                                    " (" + agent.getId() + ")");
                            if (log.isDebugEnabled()) {
                                log.debug("Error doing check-out license: " + e.getLicenseError(), e);
                            }
                            // Message lines are the translated prefix with the agent's name and
                            // ID, then the exception message, then the license error, separated by
                            // CRLF.
                            StringBuilder builder = new StringBuilder();
                            builder.append(TranslateUtil.getInstance().getValue("\"Failed to license agent: \""))
                                    .append(agent.getName())
                                    .append(" (")
                                    .append(agent.getId().toString())
                                    .append(") ")
                                    .append(NL)
                                    .append(e.getMessage())
                                    .append(NL)
                                    .append(e.getLicenseError());
                            logError(builder.toString(), requestId);
                            // Marking the agent unlicensed is committed along with the log entry
                            // just written.
                            agent.setLicenseType(UCDLicenseType.NONE);
                        }
                    }
                    // Commit is reached only when no Throwable was raised; failures are logged
                    // below and never rethrown, so the pool thread keeps running.
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Throwable t) {
                log.error("Error while updating agent license type", t);
            }
            finally {
                // forceEnd runs on every path, releasing the transaction and the row lock.
                txman.forceEnd();
            }
        }
    }

    /**
     * Returns false on s390x, s390 or ppc64le, where the license client is not used at all.
     */
    private boolean isRCLSupportedArch() {
        log.debug("System Arch Detected: "+ System.getProperty("os.arch").toLowerCase(Locale.US));
        List<String> unLicensedArches = Arrays.asList("s390x,s390,ppc64le".split(","));
        for (String arch : unLicensedArches) {
            if (Os.isArch(arch)) {
                log.info("RKLS Does not support this arch. Continuing without licensing.");
                return false;
            }
        }
        return true;
    }

    /**
     * Looked up on each call instead of being cached in a field.
     */
    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }

    @Override
    public void returnLicense(UUID id, UCDLicenseType type) throws LicenseException {
        // Works from an agent ID string, so no Agent object is needed. A LicenseException
        // propagates before the floating set is changed.
        License license = rcl.getLicenseForAgent(id.toString(), type);
        rcl.checkin(license);
        if (UCDLicenseType.FLOATING.equals(type) || UCDLicenseType.ZOS_FLOATING.equals(type)) {
            checkedOutFloatingLicenses.remove(id);
        }
    }
}
