/*
 * Handles the reply to an agent metadata request. On success it wraps the reported name, version,
 * working directory, properties and errors in an UpdateAgentMetadataTask and queues it on the
 * AgentTaskBatcher, which later calls run with the Agent for that endpoint. run may merge the
 * agent into an existing same-named record that has no endpoint, stores version and properties
 * after optional IP and hostname checks, assigns teams the first time properties are saved, and
 * ends by setting either ERROR status or online registration. On a DIALOGUE_NOT_FOUND failure it
 * opens its own transaction as the system user and marks the agent online or UPGRADE_REQUIRED,
 * depending on whether a version is recorded.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentMetadataListener;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 *
 * This listener is called to fill in the agent's missing information on success or failure of the metadata request.
 *
 * In the case of a success, we are given the agent's name, agent version, agent working directory, agent properties
 * and any errors, and queue a task that applies them to the agent.
 *
 * In the case of a failure, we're given the endpoint ID and the status code. If the dialogue was not found, we look
 * up the agent by endpoint ID and mark it appropriately.
 *
 */
public class GetAgentMetadataListener implements AgentMetadataListener {
    private static final long serialVersionUID = 1L;

    private final static Logger log = Logger.getLogger(GetAgentMetadataListener.class);

    /**
     * Key looked up in the reported properties to find the teams a new agent joins, as a
     * comma-separated list of team or team:role entries.
     */
    public static final String AGENT_INITIAL_TEAMS_PROPERTY = "sys.locked/agent.initial.teams";


    static class UpdateAgentMetadataTask implements AgentTaskBatcher.BatchedAgentTask {

        /**
         * Keys under which validation messages go into the errors map; a second failure of the
         * same kind overwrites the first message.
         */
        static final String HOST_VALIDATION = "hostValidation";
        public static final String IP_VALIDATION = "ipValidation";

        // properties
        private String name;
        private String version;
        private String workDir;
        private Map<String, String> properties;
        /**
         * Never null after construction, and validateNetworkValues adds to it, so by the end of
         * run it holds both agent-reported and validation errors.
         */
        private Map<String, String> errors;
        private String endpointId;

        UpdateAgentMetadataTask(String name, String version, String workDir, Map<String, String> properties,
                Map<String, String> errors, String endpointId) {
            Validate.checkStringForControlCharacters(name);

            this.name = name;
            this.version = version;
            this.workDir = workDir;
            this.properties = properties;
            this.errors = errors;
            // A null errors map is replaced with an empty one, because run calls isEmpty on it and
            // validateNetworkValues puts into it.
            if (errors == null) {
                this.errors = new HashMap<String, String>();
            }
            this.endpointId = endpointId;
        }


        @Override
        public String toString() {
            return String.format("UpdateAgentMetadataTask@%08x{endpointId=%s}",
                System.identityHashCode(this), endpointId);
        }

        @Override
        public void run(Agent agent, String serverWebUrl, UCDLicenseType licenseType, boolean validateAgentIp, boolean skipCollectPropertiesForExistingAgents) {
            if (log.isDebugEnabled()) {
                log.debug("Setting agent name to : " + name);
                log.debug("Agent Version : " + version);
                log.debug("Agent Workdir : " + workDir);
            }

            // set the agent name
            try {
                // If another agent already has the reported name and no endpoint, that record
                // takes over this agent's endpoint, relay, API key and certificate, this agent is
                // deleted, and the rest of run updates the existing record. Otherwise the reported
                // name is applied only if this agent still has its default name.
                if (!(agent.getName().equals(name))) {
                    Agent existingAgent = getAgentFactory().getAgentForName(name);
                    if (existingAgent != null && existingAgent.getEndpointId() == null) {
                        existingAgent.setEndpointId(agent.getEndpointId());
                        existingAgent.setRelayId(agent.getRelayId());
                        transferApiKey(agent, existingAgent);
                        getAgentFactory().deleteAgent(agent);
                        agent = existingAgent;
                    }
                    else if (!agent.equals(existingAgent)) {
                        if (agent.hasDefaultName()) {
                            agent.setName(name);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure while merging is written to the agent's description and logged, and
                // run goes on to update working directory, version and properties.
                agent.setDescription("Error: " + e.getMessage());
                log.error("Error updating duplicate agent " + name, e);
            }
            agent.setWorkingDirectory(workDir);
            agent.setAgentVersion(version);

            // save the properties
            if (properties != null){

                boolean validNetworkValues = true;
                // The check is driven by the system configuration read here, not by the
                // validateAgentIp argument.
                if(SystemConfiguration.getInstance().isValidateAgentIp()){
                    validNetworkValues = validateNetworkValues(agent);
                }
                // When validation fails, none of the reported properties are saved and the hash
                // and team steps are skipped; the messages it added to errors put the agent in
                // ERROR below.
                if(validNetworkValues){
                    for (Map.Entry<String, String> entry : properties.entrySet()) {
                        agent.getPropSheet().setPropValue(entry.getKey(), entry.getValue());
                        try {
                            // Values that arrive already encrypted are flagged secure; a
                            // GeneralSecurityException here aborts run with a
                            // TranslatableException.
                            if (CryptStringUtil.isEncrypted(entry.getValue())){
                                agent.getPropSheet().getPropValueObject(entry.getKey()).setSecure(true);
                            }
                        }
                        catch (GeneralSecurityException e) {
                            throw new TranslatableException("Error decrypting value", e);
                        }
                    }
                    // A null previous hash means properties have never been saved for this agent,
                    // so team assignment runs only on that first save; later runs just replace the
                    // hash.
                    Integer oldLastPropertiesHash = agent.getLastPropertiesHash();
                    agent.setLastPropertiesHash(properties.hashCode());
                    if (oldLastPropertiesHash == null)
                        {
                            assignAgentToTeams(agent);
                        }
                }
            }
            // Updates on success
            JSONObject agentErrorJson = null;
            // Set the agent error details on the agent
            if (!(errors.isEmpty())) {
                agentErrorJson = new JSONObject(errors);
                agent.setAgentStatus(Agent.AgentStatus.ERROR);
            }else {
                AgentControlManager.getInstance().registerAgentOnline(agent);
            }

            agent.setErrorData(agentErrorJson);
        }


        @Override
        public String getEndpointId() {
            return endpointId;
        }


        @Override
        public boolean isOfflineTask() {
            return false;
        }

        private void transferApiKey(Agent agentToLose, Agent agentToGain) throws CertificateEncodingException, CertificateException {
            agentToGain.setApiKey(agentToLose.getApiKey());
            agentToGain.setJMSCert(agentToLose.getJMSCert());
            agentToLose.setApiKey(null);
        }

        private AgentFactory getAgentFactory(){
            return FactoryLookup.getAgentFactory();
        }

        boolean validateNetworkValues(Agent agent){
            boolean valid = true;

            String agentIp = agent.getProperty("ip");
            String agentHost = agent.getProperty("Hostname");
            if(agentIp == null || agentIp.trim().equals("")){
                return valid;
            }
            
            String returnedIp = properties.get("ip");
            String returnedHost = properties.get("Hostname");
            if (log.isTraceEnabled()) {
                log.trace(String.format("Validating Agent %s (%s): (%s vs %s), (%s vs %s)", agent.getName(), agent.getId(),
                       agentIp, returnedIp, agentHost, returnedHost));
            }
            if(!agentIp.equals(returnedIp)){
                valid = false;
                errors.put(IP_VALIDATION, TranslateUtil.i18n("The given Agent IP (%s) for an agent (%s) does not match the expected ip. (%s)",
                        returnedIp,
                        agent.getName(),
                        agentIp));
            }


            // An empty stored Hostname fails validation whatever the agent reports.
            if (StringUtils.isEmpty(agentHost)){
                valid = false;
                errors.put(HOST_VALIDATION, TranslateUtil.i18n("The 'Hostname' property for an agent is not set. The agent will not come online until the 'Hostname' "
                        + "property is set and the agent is restarted. (%s)",
                        agent.getName()));
            }
            else if(!agentHost.equals(returnedHost)){
                valid = false;
                errors.put(HOST_VALIDATION, TranslateUtil.i18n("The given Agent hostname (%s) for an agent (%s) does not match the expected hostname (%s)",
                        returnedHost,
                        agent.getName(),
                        agentHost));

            }
            return valid;
        }

        private void assignAgentToTeams(Agent agent) {
            String agentTeams = properties.get(AGENT_INITIAL_TEAMS_PROPERTY);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Assigning Agent %s (%s) to teams '%s'",
                    agent.getName(), agent.getId(), agentTeams));
            }

            if (StringUtils.isEmpty(agentTeams)) {
                return;
            }

            // Example: "dev:Builder, ops" gives team dev with role Builder and team ops with no
            // role. Each entry is trimmed, then split only at its first colon. The role part is
            // not trimmed.
            String[] teams = agentTeams.split(",");
            for (String teamName : teams) {
                String typeName = null;
                String[] parts = teamName.trim().split(":", 2);
                teamName = parts[0];
                if (parts.length == 2) {
                    typeName = parts[1];
                }
                if (!(StringUtils.isEmpty(teamName))) {
                    try {
                        TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamByName(teamName);
                        SecurityResourceRole srRole = null;
                            if (typeName != null) {
                            SecurityResourceType srType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName("Agent");
                            srRole = SecurityConfiguration.getResourceRoleFactory().getResourceRoleByName(srType, typeName);
                            // An unknown role only logs a warning; the agent is still added to the
                            // team with a null role.
                            if(srRole == null){
                                log.warn("Error: Unable to find Agent Type: " + typeName);
                            }
                        }
                        // Unknown team names and the system team are skipped silently.
                        if ((team != null)
                                && !team.getId().equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(srRole, agent.getSecurityResource(), team);
                        }
                    }
                    catch (Exception e) {
                        log.warn("Error adding agent " + agent + " to team " + teamName + " during creation.");
                    }
                }
            }
        }

    }


    @Override
    public void handleSuccess(String endpointId, String name, String version, String workDir,
            Map<String, String> properties, Map<String, String> errors) {
        // All agent updates are deferred to the batcher, which matches the task to an agent
        // through getEndpointId.
        AgentTaskBatcher.getInstance().queue(new UpdateAgentMetadataTask(name, version, workDir, properties, errors, endpointId));
    }


    /**
     * Every failure is logged, but only DIALOGUE_NOT_FOUND changes the agent record.
     */
    public void handleFailure(String endpointId, StatusCode statusCode) {
        String errorMsg = "Error retrieving version completed properties from agent " +
                          endpointId + ". " + statusCode + " status returned.";
        log.error(errorMsg);

        // look up the agent by endpoint id and mark it according to its known version
        if (statusCode == StatusCode.DIALOGUE_NOT_FOUND) {
            TxManager txman = UDTxManagerLookup.get();
            // forceBegin starts a transaction that is committed only if the update finishes;
            // forceEnd in the outer finally always closes it.
            txman.forceBegin();
            try {
                // The work runs as the system user, and the user is reset to null in the finally
                // block even if the update throws.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    Agent agent = getAgentFactory().getAgentForEndpointIdForUpdate(endpointId);
                    // An agent with a recorded version is registered online; one with an empty
                    // version is set to UPGRADE_REQUIRED and has its last-contact time updated.
                    if(!StringUtils.isEmpty(agent.getAgentVersion())) {
                        AgentControlManager.getInstance().registerAgentOnline(agent);
                    }
                    else {
                        agent.setAgentStatus(Agent.AgentStatus.UPGRADE_REQUIRED);
                        agent.setLastContact();
                    }
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            finally {
                txman.forceEnd();
            }
        }
    }
    
    private AgentFactory getAgentFactory(){
        return FactoryLookup.getAgentFactory();
    }
}
