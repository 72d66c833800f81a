/*
 * Tracks which agents currently have a live connection to this server and records each connect and
 * disconnect in the database. markAgentOnline and markAgentOffline update an in-memory online set
 * and, under the same lock, hand a MarkOnline or MarkOffline operation to the DBOperator keyed by
 * the agent id. Each operation checks the online set again when its transaction runs and skips
 * itself if the set no longer matches, so a stale change does not overwrite a newer one.
 * MarkOnline finds or creates the agent record, reconciles its name, validates its network values,
 * derives a status and links the agent to this server. MarkOffline sets OFFLINE and removes the
 * agent's topology record.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.Agent.AgentStatus;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

public class AgentStatusManager {
    private static final Logger log = Logger.getLogger(AgentStatusManager.class);

    /**
     * Keys of the error map built by validateNetworkValues and stored on the agent record through
     * setErrors.
     */
    static final String HOST_VALIDATION = "hostValidation";
    static final String IP_VALIDATION = "ipValidation";

    private final SystemConfiguration systemConfig;
    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId serverId;

    /**
     * Agent ids with a live connection to this server. The set is synchronized, and it is also the
     * lock that keeps set updates and operation submission in step.
     */
    private final Set<AgentId> online;
    private final MarkOpFactory markOpFactory;

    /**
     * @param systemConfig non-null.
     * @param agentFactory non-null.
     * @param userLookup non-null.
     * @param dbOperator non-null.
     * @param serverId non-null. 
     */
    public AgentStatusManager(SystemConfiguration systemConfig,
            AgentFactory agentFactory,
            UserLookupWrapper userLookup,
            DBOperator dbOperator,
            ServerId serverId) {
        this(systemConfig, agentFactory, userLookup, dbOperator, serverId, null);
    }

    AgentStatusManager(SystemConfiguration systemConfig,
            AgentFactory agentFactory,
            UserLookupWrapper userLookup,
            DBOperator dbOperator,
            ServerId serverId,
            MarkOpFactory opFactory) {
        Objects.requireNonNull(systemConfig);
        Objects.requireNonNull(agentFactory);
        Objects.requireNonNull(userLookup);
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(serverId);
        // A null factory falls back to the default one, which builds the inner MarkOnline and
        // MarkOffline operations. The public constructor always passes null.
        if (opFactory == null) {
            opFactory = new MarkOpFactory();
        }

        this.systemConfig = systemConfig;
        this.agentFactory = agentFactory;
        this.userLookup = userLookup;
        this.dbOperator = dbOperator;
        this.serverId = serverId;
        this.markOpFactory = opFactory;

        online = Collections.synchronizedSet(new HashSet<AgentId>());
    }

    public void markAgentOnline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        // Adding the id and submitting the operation inside one lock keeps set changes and
        // submissions for an agent in call order. The operation's own online check depends on that
        // order.
        synchronized (online) {
            online.add(id);
            dbOperator.runWithConcurrencyConstraint(
                    id,
                    null,
                    markOpFactory.createMarkOnline(connection));
        }
    }

    public void markAgentOffline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        synchronized (online) {
            // Removing the id first means a MarkOnline already submitted for this agent finds it
            // absent and skips itself.
            online.remove(id);
            dbOperator.runWithConcurrencyConstraint(
                    id,
                    null,
                    markOpFactory.createMarkOffline(connection));
        }
    }

    /**
     * Returns the live 'online' set, not a copy.
     */
    Set<AgentId> getModifiableOnlineSet() {
        // Changes made through this set alter what pending operations see when they check
        // membership. Iterating it must be synchronized on the set, as Collections.synchronizedSet
        // requires.
        return online;
    }

    private Map<String, String> validateNetworkValues(Agent dbAgent,
            String reportedIp,
            String reportedHostname) {
        String aip = dbAgent.getProperty("ip");
        String ahn = dbAgent.getProperty("Hostname");
        Map<String, String> errors = new HashMap<String, String>();

        if (aip != null && !aip.trim().equals("")) {
            if (log.isTraceEnabled()) {
                log.trace(String.format(
                        "Validating Agent %s (%s): " +
                        "(%s vs %s), " +
                        "(%s vs %s)",
                        dbAgent.getName(), dbAgent.getId(),
                        aip, reportedIp,
                        ahn, reportedHostname));
            }

            if (! aip.equals(reportedIp)) {
                errors.put(
                        IP_VALIDATION,
                        TranslateUtil.i18n("The given Agent IP (%s) for an agent (%s) does not match the expected ip. (%s)",
                            reportedIp, dbAgent.getName(), aip));
            }

            // An unset stored hostname is reported as its own error instead of being compared.
            if (StringUtils.isEmpty(ahn)) {
                errors.put(
                        HOST_VALIDATION,
                        TranslateUtil.i18n("The 'Hostname' property for an agent is not set. "
                            + "The agent will not come online until the 'Hostname' property is set and the agent is restarted. "
                            + "(%s)",
                            dbAgent.getName()));
            }
            else if (! ahn.equals(reportedHostname)) {
                errors.put(HOST_VALIDATION,
                        TranslateUtil.i18n("The given Agent hostname (%s) for an agent (%s) does not match the expected hostname (%s)",
                            reportedHostname, dbAgent.getName(), ahn));
            }
        }
        return errors;
    }

    /**
     * Maps a missing entity version to -1, so a success log that prints dbver+1 shows 0 for an
     * unversioned record.
     */
    private long toLong(Long x) {
        if (x == null) {
            return -1;
        }
        return x.longValue();
    }

    /**
     * Database operation that records a disconnect. Its fields are filled during transaction and
     * read afterwards by the success and failure callbacks for logging.
     */
    class MarkOffline implements DBOperation {
        private final AgentConnection connection;

        private AgentStatus status;

        private UUID dbId;
        private long dbVersion;
        private boolean skipped;

        MarkOffline(AgentConnection connection) {
            Objects.requireNonNull(connection);
            this.connection = connection;
        }

        boolean isSkipped() {
            return skipped;
        }

        AgentStatus getStatus() {
            return status;
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // If the agent reconnected after this operation was submitted, the set holds its id
            // again, so this offline change is stale and is dropped.
            if (online.contains(connection.getAgentId())) {
                skipped = true;
                status = AgentStatus.OFFLINE;
                return;
            }
            
            // The work runs as the system user. The finally block clears the user even when the
            // lookup, the topology removal or the flush throws.
            userLookup.setUser(userLookup.getSystemUser());
            try {
                Agent dbAgent = agentFactory.getAgentForAgentId(connection.getAgentId());
                if (dbAgent != null) {
                    status = AgentStatus.OFFLINE;
                    dbAgent.setAgentStatus(status);
                    log.info(String.format(
                            "Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s",
                            dbAgent.getEndpointId(),
                            dbAgent.getId(),
                            dbAgent.getVersion(),
                            status,
                            connection.getRelayInfo()));

                    dbId = dbAgent.getId();
                    dbVersion = toLong(dbAgent.getVersion());
                }

                // This runs even when no agent record was found, so the topology record is removed
                // either way.
                agentFactory.removeTopologyRecordForAC2017Agent(serverId, connection.getAgentId());

                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (skipped) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Skipping stale status change: id=%s status=%s", connection.getAgentId(), status));
                }
                return;
            }
            
            // dbId stays null when no record was found, and that selects the not-found message.
            if (dbId != null) {
                log.info(String.format(
                        "Updated agent record: id=%s dbid=%s dbver=%d status=%s relay=%s",
                        connection.getAgentId(),
                        dbId,
                        dbVersion + 1L,
                        status,
                        connection.getRelayInfo()));
            }
            else {
                log.info("Agent not found: id=" + connection.getAgentId());
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            // dbId and dbVersion still hold null and 0 if the failure happened before the record
            // was loaded.
            log.error(String.format(
                    "Updating agent failed: id=%s dbid=%s dbver=%d status=%s relay=%s",
                    connection.getAgentId(),
                    dbId,
                    dbVersion,
                    status,
                    connection.getRelayInfo()), cause);
        }
    }

    /**
     * Database operation that records a connect and creates the agent record if none exists. The
     * getters expose the outcome of the most recent transaction.
     */
    class MarkOnline implements DBOperation {
        private final AgentConnection connection;

        private AgentStatus status;

        private UUID dbId;
        private long dbVersion;
        private boolean createdAgent;
        private boolean skipped;
        private Map<String, String> errors;

        MarkOnline(AgentConnection connection) {
            Objects.requireNonNull(connection);
            this.connection = connection;
        }

        AgentStatus getStatus() {
            return status;
        }

        boolean isSkipped() {
            return skipped;
        }

        boolean isCreatedAgent() {
            return createdAgent;
        }
        
        Map<String, String> getErrors() {
            return errors;
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // This mirrors the offline check. If the agent disconnected after submission, its id
            // is gone and this online change is skipped.
            if (! online.contains(connection.getAgentId())) {
                skipped = true;
                status = AgentStatus.ONLINE;
                return;
            }

            // Reset on every run, so retryOnFailure sees only whether this attempt created the
            // agent.
            createdAgent = false;

            userLookup.setUser(userLookup.getSystemUser());
            try {
                AgentId agentId = connection.getAgentId();
                String name = connection.getName();
                String propertyCookie = connection.getPropertyCookie();
                String agentVersion = connection.getVersion();
                Agent dbAgent = agentFactory.getAgentForAgentId(agentId);

                if (dbAgent == null) {
                    dbAgent = agentFactory.createAgentWithDefaultName(agentId);
                    createdAgent = true;
                }

                try {
                    // When the reported name differs, an existing agent with that name and no
                    // endpoint id takes over this connection. It receives the endpoint id, the
                    // relay id and the network security config, and the record found by id is
                    // deleted. Otherwise a default-named record adopts the reported name, as long
                    // as the named agent is not this same record.
                    if (!dbAgent.getName().equals(name)) {
                        Agent namedAgent = agentFactory.getAgentForName(name);
                        if (namedAgent != null && namedAgent.getEndpointId() == null) {
                            // rename agent
                            namedAgent.setEndpointId(dbAgent.getEndpointId());
                            namedAgent.setRelayId(dbAgent.getRelayId());
                            dbAgent.moveNetworkSecurityConfigTo(namedAgent);
                            agentFactory.deleteAgent(dbAgent);
                            dbAgent = namedAgent;
                        }
                        else if (!dbAgent.equals(namedAgent)
                                && dbAgent.hasDefaultName()) {
                            dbAgent.setName(name);
                        }
                    }
                }
                catch (Exception e) {
                    // A failure while reconciling names is written into the description and
                    // logged, and the status update still goes ahead.
                    dbAgent.setDescription("Error: " + e.getMessage());
                    log.error("Error updating duplicate agent " + name, e);
                }

                // Validation is optional. When it is disabled the error map stays empty, so the
                // status can only be CONNECTING or ONLINE.
                errors = Collections.emptyMap();
                if (systemConfig.isValidateAgentIp()){
                    errors = validateNetworkValues(
                            dbAgent,
                            connection.getIp(),
                            connection.getHostName());
                }

                dbAgent.setAgentVersion(agentVersion);
                // Errors take priority. With no errors, a record without a stored property cookie
                // is CONNECTING, and any other record is ONLINE.
                if (!errors.isEmpty()) {
                    status = AgentStatus.ERROR;
                }
                else if (dbAgent.getPropertyCookie() == null) {
                    status = AgentStatus.CONNECTING;
                }
                else {
                    status = AgentStatus.ONLINE;
                }

                dbAgent.setAgentStatus(status);
                dbAgent.setWorkingDirectory(connection.getWorkDir());
                dbAgent.setComm2017Mode();
                dbAgent.setLastContact();
                dbAgent.setErrors(errors);

                AgentRelayInfo relayInfo = connection.getRelayInfo();
                // Without a relay id the stored relay id is cleared, so it always reflects the
                // current connection.
                if (relayInfo != null && relayInfo.getRelayId() != null) {
                    dbAgent.setRelayId(relayInfo.getRelayId().getId());
                }
                else {
                    dbAgent.setRelayId(null);
                }

                if (errors.isEmpty()) {
                    String savedPropertyCookie = dbAgent.getPropertyCookie();
                    // If the reported cookie differs from the saved one, with null counted as a
                    // value, the agent is sent the saved cookie. The message is queued as
                    // post-commit work and is not sent from inside the transaction.
                    if (! Objects.equals(propertyCookie, savedPropertyCookie)) {
                        context.queuePostCommitWork(() -> {
                            PropertyCookieMismatchMessage event = new PropertyCookieMismatchMessage();
                            event.setPropertyCookie(savedPropertyCookie);
                            connection.send(event);
                        });
                    }
                }

                log.info(String.format(
                        "Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s",
                        dbAgent.getEndpointId(),
                        dbAgent.getId(),
                        dbAgent.getVersion(),
                        status,
                        connection.getRelayInfo()));
                dbId = dbAgent.getId();
                dbVersion = toLong(dbAgent.getVersion());

                // Links the agent to this server in the session before the flush.
                Server2Agent sa2a = new Server2Agent(serverId, agentId);
                context.getSession().save(sa2a);

                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (skipped) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Skipping stale status change: id=%s status=%s", connection.getAgentId(), status));
                }
                return;
            }
            
            // Logs the version expected after the commit, computed as the loaded version plus one.
            log.info(String.format(
                    "Updated agent record: id=%s dbid=%s dbver=%d status=%s relay=%s",
                    connection.getAgentId(),
                    dbId,
                    dbVersion + 1L,
                    status,
                    connection.getRelayInfo()));
        }

        @Override
        public void transactionFailure(Throwable cause) {
            log.error(String.format(
                    "Updating agent failed: id=%s dbid=%s dbver=%d status=%s relay=%s",
                    connection.getAgentId(),
                    dbId,
                    dbVersion,
                    status,
                    connection.getRelayInfo()), cause);
        }

        @Override
        public boolean retryOnFailure(Throwable cause) {
            // A constraint violation is retried when this attempt inserted a new agent. Every
            // other failure follows the DBOperation default.
            if (cause instanceof ConstraintViolationException && createdAgent) {
                // Retry when a constraint violation occurs after a new agent was created.
                return true;
            }

            return DBOperation.super.retryOnFailure(cause);
        }
    }

    /**
     * Creates the operations. Supplying another factory through the package-private constructor
     * changes which operations markAgentOnline and markAgentOffline submit.
     */
    class MarkOpFactory {
        MarkOffline createMarkOffline(AgentConnection connection) {
            return new MarkOffline(connection);
        }

        MarkOnline createMarkOnline(AgentConnection connection) {
            return new MarkOnline(connection);
        }
    }
}
