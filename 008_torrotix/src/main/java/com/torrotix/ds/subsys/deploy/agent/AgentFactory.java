/*
 * Stores and queries Agent entities through the Hibernate session inherited from DatabaseFactory.
 * Agents are created under a duplicate-name check and looked up by id, name, endpoint id, team,
 * tag, license type or status, and bulk HQL updates change status or license type. Deletion is
 * soft: it removes the agent's dependent resources, pool memberships and API keys, queues the
 * license release, and stamps a non-zero ghostedDate, which most queries here exclude with
 * ghostedDate = 0. Large id collections are queried in chunks of at most 500, and the ForUpdate
 * variants take row locks that last until the transaction ends.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Implements SecurableFactory so the security REST layer can list agents mapped or unmapped to a
 * team, using the agent table named in the two retriever methods at the end.
 */
public class AgentFactory
extends DatabaseFactory
implements SecurableFactory {
    /**
     * Resolved once when the factory is built; deleteAgent uses it to find and delete the
     * resources that use an agent before ghosting it.
     */
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();

    private static final Logger LOGGER = Logger.getLogger(AgentFactory.class);

    /**
     * Get the live AgentFactory instance.
     * @return AgentFactory instance
     */
    @Deprecated
    public static AgentFactory getInstance() {
        // Returns whatever instance FactoryLookup holds rather than constructing a new factory.
        return FactoryLookup.getAgentFactory();
    }

    /**
     * Create a new Agent or update an existing Agent
     * @param name of the agent
     * @param description of the agent
     * @param licenseType of the agent
     * @return the created or updated Agent
     */
    public Agent createOrUpdateAgent(String name, String description, UCDLicenseType licenseType, UUID existingId) {
        Agent agent;
    	// An existing id loads the row with a lock, and the caller needs "Edit Basic Settings" on
    	// it; without an id, createAgent is called with a null endpoint id, which throws
    	// DuplicateNameException if an unghosted agent already has the name.
    	if (existingId != null) {
            agent = getAgentForIdForUpdate(existingId);
            agent.assertAction("Edit Basic Settings");
    	}
    	else {
    	    agent = createAgent(name, null);
    	}
        // Name and description are written on both paths, so a null description clears the stored
        // one; on the update path the name is set directly, without the lookup that createAgent
        // performs.
        agent.setName(name);
        agent.setDescription(description);

        // A null licenseType leaves whatever license type the agent already has.
        if (licenseType != null) {
            agent.setLicenseType(licenseType);
        }

        return agent;
    }

    public void setImpersonation(Agent agent, String user, String group,
            String password, Boolean sudo, Boolean force) {
        // All five values are copied as given, so a null clears that setting; no permission check
        // or session call is made here, so the caller handles both.
        agent.setImpersonationUser(user);
        agent.setImpersonationGroup(group);
        agent.setImpersonationPassword(password);
        agent.setImpersonationSudo(sudo);
        agent.setImpersonationForce(force);
    }

    public Agent createAgent(String name, String endpointId, String relayId) {
        // getAgentForName ignores ghosted agents, so a name held only by a deleted agent can be
        // used again.
        Agent existingAgent = getAgentForName(name);
        if (existingAgent != null) {
            throw new DuplicateNameException(
                    "Cannot create an agent named " + name
                    + " - a duplicate name exists.");
        }

        SecurityResource resource;
        // The choice between the two inherited resource creators depends only on whether an
        // endpoint id is given: createOrUpdateAgent passes null, while createAgentWithDefaultName
        // passes the endpoint id the agent reported.
        if (endpointId == null) {
            resource = createResourceForSecured(Agent.class, name);
        }
        else {
            resource = createResourceForSecuredWithoutTeams(Agent.class, name);
        }
        Agent result = new Agent(name, endpointId, resource);

        // The relay id is set only when supplied; the two-argument overload always passes null.
        if (relayId != null) {
            result.setRelayId(relayId);
        }

        // The property sheet is saved in its own call, right after the agent that owns it.
        getSession().save(result);
        getSession().save(result.getPropSheet());

        return result;
    }

    /**
     * Create a new Agent
     * @param name of the agent
     * @return the created Agent
     */
    public Agent createAgent(String name, String endpointId) {
        // Delegates with a null relay id, so no relay is assigned.
        return createAgent(name, endpointId, null);
    }

    public Agent createAgentWithDefaultName(AgentId agentId) {
        String id = agentId.getEndpointId();
        // The name is derived from the endpoint id; for example, endpoint id "abc123" gives
        // "agent-abc123". If an unghosted agent already has that name, createAgent throws
        // DuplicateNameException.
        return createAgent("agent-" + id, id);
    }

    /**
     * Get an Agent by ID
     * @param agentId
     * @return an Agent (with live data) for the specified ID, or null if the Agent does not exist
     */
    public Agent getAgentForId(UUID agentId) {
        // Ghosted agents are returned as well; getUnGhostedAgentForId builds on this and filters
        // them out.
        return (Agent) getEntityForId(Agent.class,
                agentId, "agent");
    }


    public Agent getAgentForIdForUpdate(UUID agentId) {
        // Same lookup, but the row is locked by the inherited helper; createOrUpdateAgent uses
        // this so that concurrent edits of one agent run one after another.
        return (Agent) getEntityForIdWithLock(Agent.class,
                agentId, "agent");
    }

    /**
     * This is just like {@link AgentFactory#getAgentForId(UUID)} except it returns
     * null if the agent is ghosted.
     */
    public Agent getUnGhostedAgentForId(UUID agentId) {
        Agent result = getAgentForId(agentId);
        // A missing agent and a ghosted agent both give null, so callers cannot tell the two
        // apart.
        if (result != null && result.isDeleted()) {
            result = null;
        }
        return result;
    }

    public Agent getAgentForName(String agentName) {
        // Only unghosted agents match, which is what makes createAgent's duplicate-name check
        // ignore deleted agents.
        return (Agent) getUnghostedEntityForName(Agent.class,
                agentName);
    }


    /**
     * Get a list of all Agents based on a collection of their endpointIds.
     * Agents are locked for the update against concurrent changes and the
     * order of the returned agent list is not fixed.
     * @param endpointIds the endpoint IDs of the required Agents
     * @return a List of live Agents
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsByEndpointIdsForUpdate(Collection<String> endpointIds) {
        List<Agent> results = new ArrayList<Agent>();
        // Copying through a HashSet drops repeated ids and leaves the caller's collection
        // untouched; sorting makes concurrent callers request row locks in the same order, which
        // lowers the chance of them deadlocking on each other.
        List<String> endpointIdList = new ArrayList<String>(new HashSet<String>(endpointIds)); // de-dupe any duplicate IDs and sort them
        Collections.sort(endpointIdList);
        while (endpointIdList.size() > 0) {
            // Each query gets at most 500 ids; for example, 1,200 distinct ids run three queries
            // of 500, 500 and 200, and the results are appended in that order.
            int split = Math.min(endpointIdList.size(), 500);
            List<String> endpoints = endpointIdList.subList(0, split);
            endpointIdList = endpointIdList.subList(split, endpointIdList.size());

            Query q = getSession().createQuery("from Agent a where a.ghostedDate = :ghostedDate and a.endpointId in (:endpoints)");
            // UPGRADE asks for a pessimistic write lock (select ... for update), held until the
            // surrounding transaction ends.
            q.setLockOptions(LockOptions.UPGRADE);
            // Ghosted agents are skipped, and endpoint ids with no live agent simply add nothing,
            // so the result can be shorter than the input.
            q.setParameter("ghostedDate", 0L);
            q.setParameterList("endpoints", endpoints);
            results.addAll(q.list());
        }
        return results;
    }

    /**
     * Gets a list of Agents with the specified agentIds.
     * @param ids List of UUIDs to get.
     * @return List of Agents.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsForIds(
            List<UUID> ids) {
        List<Agent> result = new ArrayList<>();

        // ids is reassigned to subList views of the caller's list, so the list is read but never
        // changed, and it must not be modified while the loop runs. An empty list returns an empty
        // result without any query.
        while (!ids.isEmpty()) {
            int end = Math.min(500, ids.size());

            List<UUID> sublist = ids.subList(0, end);
            ids = ids.subList(end, ids.size());

            // No ghostedDate restriction is added, so ghosted agents are returned along with live
            // ones.
            Criteria rowCountCriteria = getSession().createCriteria(Agent.class);
            rowCountCriteria.add(Restrictions.in("id", sublist));
            result.addAll((List<Agent>) rowCountCriteria.list());
        }

        return result;
    }

    /**
     * Get a list of all Agents, both active and inactive.
     * @return a List of Agents
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAllAgents() {
        List<Agent> result = new ArrayList<Agent>();

        Criteria criteria = generateCriteria(Agent.class);
        // Only ghosted agents are excluded; both active and inactive agents remain, sorted by name
        // without regard to case.
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.addOrder(Order.asc("name").ignoreCase());
        @SuppressWarnings("rawtypes")
        List agents = criteria.list();
        result.addAll(agents);

        return result;
    }

    /**
     * Get all active agents.
     * @return ArrayList of all Agents.
     */
    public List<Agent> getAllActiveAgents() {
        boolean active = true;
        return getAllAgentsByActive(active);
    }

    @SuppressWarnings("unchecked")
    public Set<Agent> getAgentsInTeams(List<TeamSpace> teams) {
        // An empty team list returns at once, which also avoids building a query with an empty IN
        // list.
        if (teams.isEmpty()) {
            return new HashSet<Agent>();
        }
        List<String> teamIds = new ArrayList<String>();
        for (TeamSpace team : teams) {
            teamIds.add(team.getId());
        }
        Set<Agent> result = new HashSet<Agent>();
        // Team ids go in chunks of 500; because the result is a Set, an agent reached through
        // teams in different chunks appears only once.
        while (!teamIds.isEmpty()) {
            int numInClause = 500;
            int end = Math.min(numInClause, teamIds.size());
            final List<String> sublist = teamIds.subList(0, end);
            teamIds = teamIds.subList(end, teamIds.size());

            Criteria criteria = generateCriteria(Agent.class, "agent");

            // The subquery selects the resource ids of ResourceForTeam rows whose team id is in
            // the current chunk, and the outer query keeps agents whose resourceId is among them.
            // No ghostedDate filter is applied.
            DetachedCriteria resourceForTeamCriteria = DetachedCriteria.forClass(ResourceForTeam.class, "rft");

            DetachedCriteria teamCritiera = resourceForTeamCriteria.createCriteria("teamSpace");
            teamCritiera.add(Restrictions.in("id", sublist));
            resourceForTeamCriteria.setProjection(Projections.property("rft.resource.id"));

            criteria.add(Subqueries.propertyIn("resourceId", resourceForTeamCriteria));

            @SuppressWarnings("rawtypes")
            List rows = criteria.list();
            result.addAll(rows);
        }

        return result;
    }

    public Number getNumberOfAgentsWithLicense(UCDLicenseType type, boolean includeGhosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        // With includeGhosted false only rows with ghostedDate 0 are counted; the count is the
        // row-count projection exactly as Hibernate returns it.
        criteria.add(Restrictions.eq("licenseType", type));
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        Number count = (Number) criteria
                .setProjection(Projections.rowCount())
                .uniqueResult();
        return count;
    }

    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsWithLicense(UCDLicenseType type, boolean includeGhosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        // Uses the same restrictions as getNumberOfAgentsWithLicense, so within one transaction
        // the list size matches that count for the same arguments.
        criteria.add(Restrictions.eq("licenseType", type));
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    /**
     * Retrieves all agents that are license-consuming.
     * Excludes agents whose license type is either PROVISIONED or NONE.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAllLicensedAgents() {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = getSession().createCriteria(Agent.class);
        // Both license types are excluded with an AND of two not-equals tests; ghostedDate is not
        // checked, so ghosted agents with any other license type are included.
        criteria.add(
                Restrictions.and(
                        Restrictions.ne("licenseType", UCDLicenseType.PROVISIONED),
                        Restrictions.ne("licenseType", UCDLicenseType.NONE)));
        @SuppressWarnings("rawtypes")
        List agents = criteria.list();
        result.addAll(agents);
        return result;
    }

    public void licenseAgent(Agent agent) {
        // The server license is checked before the permission check, so nothing is queued when the
        // server license does not use authorized agent licenses.
        assertServerHasAuthorizedLicense();
        agent.assertAction("Edit Basic Settings");
        UCDLicenseType licenseType = null;
        // An agent for which isZOSAgent is true gets ZOS_AUTHORIZED; every other agent gets
        // AUTHORIZED.
        if (agent.isZOSAgent()) {
            licenseType = UCDLicenseType.ZOS_AUTHORIZED;
        }
        else {
            licenseType = UCDLicenseType.AUTHORIZED;
        }
        // The agent is not changed here; the licenser built for it is handed to
        // queuePostCommitWork rather than run in this call.
        UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, licenseType, null));
    }

    public int setLicenseType(Collection<UUID> agentIds, UCDLicenseType type) {
        // An empty collection returns 0 without running an update.
        if (agentIds.size() == 0) {
            return 0;
        }
        int result = 0;
        // The copy leaves the caller's collection untouched; removeAll drops every occurrence of
        // the chunk's ids, so a repeated id is updated once. For example, 1,000 distinct ids run
        // two updates of 500 and return the sum of rows changed.
        List<UUID> todo = new ArrayList<UUID>(agentIds);
        while (todo.size() > 0) {
            List<UUID> ids = new ArrayList<UUID>(todo.subList(0, Math.min(todo.size(), 500)));
            todo.removeAll(ids);
            // A bulk HQL update writes straight to the database, so Agent objects already loaded
            // in the session keep their old license type; no permission or ghosted check is made.
            String hql = "update Agent set licenseType = :licenseType where id in (:agentIds)";
            Query query = getSession().createQuery(hql)
                .setParameter("licenseType", type)
                .setParameterList("agentIds", ids);
            result += query.executeUpdate();
        }
        return result;
    }

    /**
     * Get a list of all active or inactive agents.
     * @param active Type of agent.
     * @return ArrayList of all active or inactive Agents.
     */
    @SuppressWarnings("unchecked")
    private List<Agent> getAllAgentsByActive(boolean active) {
        List<Agent> result = new ArrayList<Agent>();

        Criteria criteria = generateCriteria(Agent.class);
        // Ghosted agents are excluded, and the active flag must equal the argument; results are
        // sorted by name without regard to case.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", Boolean.valueOf(active)));
        criteria.addOrder(Order.asc("name").ignoreCase());
        @SuppressWarnings("rawtypes")
        List agents = criteria.list();
        result.addAll(agents);

        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Agent> getAllInstallableAgents() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        // Matches only the INSTALLABLE status and excludes ghosted agents; no ordering is applied.
        criteria.add(Restrictions.eq("status", Agent.AgentStatus.INSTALLABLE));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Agent> getAllOnlineOrConnectedAgents() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        // Agent.CONNECTED_STATUSES defines which statuses count here; ghosted agents are excluded.
        criteria.add(Restrictions.in("status", Agent.CONNECTED_STATUSES));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    /**
     * Sets all agents that point to this relay to offline
     * @param relayId the relay identifier
     * @return count of agents that are offline
     */
    public int setAgentsToOfflineForRelay(String relayId) {
        // Every agent row with this relay id is changed, ghosted or not and whatever its current
        // status; loaded Agent objects in the session are not refreshed, and the returned count is
        // the number of rows the update reported.
        Query query = getSession().createQuery("update Agent set status = :status where relayId = :relayId");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameter("relayId", relayId);
        int result = query.executeUpdate();
        return result;
    }

    /**
     * Get all inactive agents.
     * @return ArrayList of all inactive Agents.
     */
    public List<Agent> getAllInactiveAgents() {
        boolean active = false;
        return getAllAgentsByActive(active);
    }

    /**
     * Get active Agents similar to the name passed into the function.
     * @param agentName The agent name.
     * @return ArrayList of all similar named active agents.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getActiveAgentsLikeName(String agentName) {
        List<Agent> result = new ArrayList<Agent>();

        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", Boolean.valueOf(true)));
        // agentName is used as a LIKE pattern without adding wildcards, so a caller passes "web%"
        // for a prefix match; without a % it is an exact match that ignores case.
        criteria.add(Restrictions.like("name", agentName).ignoreCase());
        criteria.addOrder(Order.asc("name").ignoreCase());
        @SuppressWarnings("rawtypes")
        List agents = criteria.list();
        result.addAll(agents);

        return result;
    }

    /**
     * Get a list of pre-FIPS agents.
     * @return ArrayList of pre-FIPS Agents.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getPreFIPSAgents() {
        Criteria criteria = generateCriteria(Agent.class);

        // The four version prefixes are combined with OR, so an unghosted agent whose agentVersion
        // matches any one of them is returned.
        Criterion like1 = Restrictions.like("agentVersion", "4.%");
        Criterion like2 = Restrictions.like("agentVersion", "5.%");
        Criterion like3 = Restrictions.like("agentVersion", "6.0.0.%");
        Criterion like4 = Restrictions.like("agentVersion", "6.0.1.0.4%");
        criteria.add(Restrictions.disjunction().add(like1).add(like2).add(like3).add(like4));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        List<Agent> result = criteria.list();
        return result;
    }

    /**
     * Mark all agents offline in one atomic, very-quick instruction.
     * This does not check the performed actions or modify any version properties.
     */
    public void markAllAgentsOffline() {
        // Only rows in a connected status change, so agents in other statuses keep them; ghosted
        // rows are included, and the session's loaded objects are not refreshed.
        Query query = getSession().createQuery("update Agent set status = :status where status in (:connectedStatuses)");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameterList("connectedStatuses", Agent.CONNECTED_STATUSES);
        query.executeUpdate();
    }


    /**
     * Restarts selected agents.
     * @param agents Collection of Agents.
     * @return A List of agents that failed to restart.
     */
    public List<Agent> restartAgents(List<Agent> agents) {
        List<Agent> failedAgents = new LinkedList<Agent>();

        // Each agent is handled on its own: a failed permission check or signal is logged and
        // collected, and the loop continues. Agents with a null status are skipped and logged but
        // not counted as failed.
        for (Agent agent : agents) {
            try {
                agent.assertAction("Edit Basic Settings");
                if (agent.getAgentStatus() != null) {
                    LOGGER.info("Sending restart signal to agent: " + agent.getName());
                    AgentControlManager.getInstance().sendRestartSignal(agent);
                }
                else {
                    LOGGER.info("Cannot restart: " + agent.getName() + ". Waiting for agent to make first contact with server.");
                }
            }
            catch (Exception ex) {
                LOGGER.warn("Unable to restart an agent.", ex);
                failedAgents.add(agent);
            }
        }

        return failedAgents;
    }

    /**
     * Upgrade a single agent.
     * @param agent
     */
    public void upgradeAgent(Agent agent) {
        // Unlike restartAgents, a failed permission check here propagates to the caller as an
        // exception.
        agent.assertAction("Upgrade Agents");
        if (agent.getAgentStatus() != null) {
            LOGGER.info("Sending upgrade signal to agent : " + agent.getName());
            AgentControlManager.getInstance().sendUpgradeSignal(agent);
        }
        else {
            LOGGER.info("Cannot upgrade: " + agent.getName() + ". Waiting for agent to make first contact with server.");
        }

    }

    /**
     * Delete an Agent.
     * This operation will delete resources associated with the agent.
     * @param agent Agent to delete.
     */
    public void deleteAgent(Agent agent) {
        // The permission check runs as the calling user, before the switch to the system user
        // below.
        agent.assertAction("Delete");

        // Perform some work as the system user so that none are concerned about permissions
        SecurityUser user = UserLookup.getUser();
        // The original user is saved first and restored in the finally block, so a failing
        // deletion cannot leave the system user in place.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // Resources that use the agent are deleted first, before pool membership and API keys
            // are removed.
            List<Resource> resourcesUsingParent = resourceFactory.getResourcesUsingAgent(agent);
            for (Resource resourceUsingAgent : resourcesUsingParent) {
                resourceFactory.deleteResource(resourceUsingAgent);
            }

            // remove the agent from pools...
            List<AgentPool> poolsUsingAgent = FactoryLookup.getAgentPoolFactory().getAgentPoolsUsingAgent(agent);
            for (AgentPool agentPool : poolsUsingAgent) {
                agentPool.removeAgent(agent);
            }

            FactoryLookup.getUDApiKeyFactory().deleteByAgent(agent);
            // Flushing sends the pending deletions and pool changes to the database while the
            // system user is still set.
            getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }

        // The license release is queued with type NONE, then ghostedDate is set to the current
        // time in milliseconds; the row stays in the table, but the non-zero value takes it out of
        // every query here that filters on ghostedDate = 0.
        UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, UCDLicenseType.NONE, null));
        agent.setGhostedDate(new Date().getTime());
    }

    /**
     * Get Agents having tag.
     * @param tag
     * @return a List of Agents that are using the tag.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsForTag(Tag tag) {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        // Joining the tags collection under alias t lets the restriction match the tag's id; only
        // agents carrying that tag and not ghosted are returned.
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        @SuppressWarnings("rawtypes")
        List agents = criteria.list();
        result.addAll(agents);

        return result;
    }

    /**
     * Get Agents with given tag and status.
     * @param tag
     * @param status
     * @return a List of Agents with the given status that are using the tag.
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsForTagAndStatus(Tag tag, Agent.AgentStatus status) {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("status", status));
        result = criteria.list();
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Agent> getAgentsForTeam(TeamSpace team) {
        // The team's resources of type "Agent" are turned into a list of security resource ids,
        // which are matched against Agent.resourceId below.
        List<ResourceForTeam> resources = team.getResourcesForResourceType(
                SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName("Agent"));
        List<String> idList = new ArrayList<String>();
        for (ResourceForTeam resource : resources) {
            idList.add(resource.getResource().getId());
        }
        List<Agent> result = new ArrayList<>();
        // Ids are processed 500 at a time; removeAll takes each chunk out of idList, and ghosted
        // agents are excluded.
        while(idList.size() > 0) {
            final List<String> ids = new ArrayList<String>(idList.subList(0,
                    Math.min(idList.size(), 500)));
            idList.removeAll(ids);
            Criteria criteria = generateCriteria(Agent.class);
            criteria.add(Restrictions.in("resourceId", ids));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            result.addAll(criteria.list());
        }
        return result;
    }

    public void deleteAgentWhenOffline(Agent agent) {

        // Only an agent with a known status other than OFFLINE is queued by id for later deletion;
        // a null status or OFFLINE deletes it right away through deleteAgent, including its
        // permission check.
        if (agent.getAgentStatus() != null && agent.getAgentStatus() != Agent.AgentStatus.OFFLINE) {
            UDAgentManager.queueForDeletion(agent.getId());
        }
        else {
            deleteAgent(agent);
        }
    }

    /**
     * Find all floating agents that have no associated AgentRequestRecord.
     * @return agents
     */
    @SuppressWarnings("unchecked")
    public List<Agent> getFloatingAgentsWithNoAgentRequestRecords() {
        Criteria criteria = getSession().createCriteria(Agent.class, "agent");

        // Floating covers both FLOATING and ZOS_FLOATING; ghostedDate is not checked.
        Disjunction dis = Restrictions.disjunction();
        dis.add(Restrictions.eq("licenseType", UCDLicenseType.FLOATING));
        dis.add(Restrictions.eq("licenseType", UCDLicenseType.ZOS_FLOATING));
        criteria.add(dis);


        DetachedCriteria arrQuery = DetachedCriteria.forClass(AgentRequestRecord.class, "arr");
        arrQuery.setProjection(Projections.property("agentId"));

        // Keeps agents whose id does not appear in the agentId column of any AgentRequestRecord
        // row.
        criteria.add(Subqueries.propertyNotIn("agent.id", arrQuery));

        return criteria.list();
    }

    /**
     * Find an agent by its endpoint ID.
     * @param agentEndpointId endpoint ID of the agent
     * @return agent or null if not found
     */
    public Agent getAgentForEndpointId(String agentEndpointId) {
        return getAgentForEndpointId0(agentEndpointId, false);
    }

    public Agent getAgentForAgentId(AgentId agentId) {
        // Uses the endpoint id carried by the AgentId, with no lock.
        return getAgentForEndpointId0(agentId.getEndpointId(), false);
    }

    /**
     * This is like getAgentForEndpointId(), but the agent row is locked for update.
     */
    public Agent getAgentForEndpointIdForUpdate(String agentEndpointId) {
        return getAgentForEndpointId0(agentEndpointId, true);
    }

    private Agent getAgentForEndpointId0(String agentEndpointId, boolean lock) {
        // The ghostedDate test is written into the HQL, so only an unghosted agent with this
        // endpoint id can match.
        Query q = getSession().createQuery(
                "from Agent a where a.endpointId = :endpointId "
                + "      and a.ghostedDate = 0");
        q.setParameter("endpointId", agentEndpointId);
        // Limiting the query to one row means uniqueResult cannot fail on several matches; it
        // returns null when there is none.
        q.setMaxResults(1);
        if (lock) {
            // With lock set, the row is read with a pessimistic write lock that lasts until the
            // transaction ends.
            q.setLockOptions(LockOptions.UPGRADE);
        }
        return (Agent) q.uniqueResult();
    }

    /**
     * @param apiKey
     * @return the agent who has the given API key.. could be ghosted :(
     */
    public Agent getAgentWithAPIKey(UDApiKey apiKey) {
        Criteria crit = generateCriteria(Agent.class);
        // The result is not filtered on ghostedDate; if more than one row matches, uniqueResult
        // throws.
        crit.add(Restrictions.eq("apikey", apiKey));
        return (Agent) crit.uniqueResult();
    }

    private void assertServerHasAuthorizedLicense() {
        // SERVER_PATTERNS is replaced by the backup license type, so a patterns server whose
        // backup type is SERVER_AUTHORIZED passes, and any other resulting type throws
        // TranslatableException.
        UCDLicenseType serverLicense = SystemConfiguration.getInstance().getServerLicenseType();
        if (serverLicense == UCDLicenseType.SERVER_PATTERNS) {
            serverLicense = SystemConfiguration.getInstance().getServerLicenseBackupType();
        }
        if (serverLicense != UCDLicenseType.SERVER_AUTHORIZED) {
            throw new TranslatableException("The server license type "
                    + serverLicense + " does not use authorized agent licenses.");
        }
    }

    /**
     * Returns true as soon as any one agent is found
     * @return whether any unghosted agent is visible.
     */
    public boolean doesUserHaveAccessToAnyAgent() {
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // At most one row is fetched, so the check stays cheap however many agents exist.
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() == null) {
            return false;
        }
        else {
            return true;
        }
    }

    public Set<UUID> getAgentIdsForStatus(Agent.AgentStatus status) {
        // Returns the ids of unghosted agents in the given status as a set; the set is empty when
        // none match.
        Query q = getSession().createQuery("select id from Agent where ghostedDate = 0 and status = :status");
        q.setParameter("status", status);
        return new HashSet<UUID>(q.list());
    }

    public Set<UUID> getLegacyAgentIdsForStatus(Agent.AgentStatus status) {
        final Query q = getSession().createQuery(
                "select id from Agent where ghostedDate = 0 "
                + "  and status = :status "
                + "  and communicationVersion = :communicationVersion");
        q.setParameter("status", status);
        // Besides the status, only rows whose communicationVersion equals 0 are selected.
        q.setParameter("communicationVersion", 0);
        return new HashSet<UUID>(q.list());
    }

    public int getAgentCountForStatus(Agent.AgentStatus status) {
        final Query q = getSession().createQuery(
                "select count(*) from Agent where ghostedDate = 0 "
                + "and status = :status");
        q.setParameter("status", status);
        // count(*) comes back as a Number and is narrowed to int.
        return ((Number) q.uniqueResult()).intValue();
    }


    /**
     * @return a mapping from agent status to agent count
     */
    @SuppressWarnings("unchecked")
    public Map<Agent.AgentStatus, Number> getAgentStatusToCount() {
        Map<Agent.AgentStatus, Number> result = new HashMap<>();
        // Each row holds the count at index 0 and the status at index 1; a status with no
        // unghosted agents gets no entry, so lookups return null rather than 0.
        final Query q = getSession().createQuery(
                "select "
                + "  count(*), "
                + "  status "
                + "from "
                + "  Agent "
                + "where "
                + "  ghostedDate = 0 "
                + "group by "
                + "  status");

        final List<Object[]> list = q.list();

        for (final Object[] row : list) {
            result.put((Agent.AgentStatus) row[1], (Number) row[0]);
        }

        return result;
    }

    /**
     * @return a mapping from relay status to relay count
     */
    @SuppressWarnings("unchecked")
    public Map<Relay.RelayStatus, Number> getRelayStatusToCount() {
        Map<Relay.RelayStatus, Number> result = new HashMap<>();
        // Counts every relay row grouped by status, with no ghosted filter; statuses with no
        // relays have no entry.
        final Query q = getSession().createQuery(
                "select "
                + "  count(*), "
                + "  status "
                + "from "
                + "  Relay "
                + "group by "
                + "  status");

        final List<Object[]> list = q.list();

        for (final Object[] row : list) {
            result.put((Relay.RelayStatus) row[1], (Number) row[0]);
        }

        return result;
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {

        // The retriever is given the agent table name and does all the work; this factory adds
        // nothing beyond choosing the table.
        GhostableDBMappedSecurityResourceRetriever retreiver = new GhostableDBMappedSecurityResourceRetriever("ds_agent");

        return retreiver.retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        // Passes the team, role and name filter straight through to a retriever built for the
        // agent table.
        GhostableDBUnmappedSecurityResourceRetriever retreiver = new GhostableDBUnmappedSecurityResourceRetriever("ds_agent");

        return retreiver.retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    public void removeTopologyRecordForAC2017Agent(ServerId serverId, AgentId agentId) {

            // Deletes the Server2Agent rows that link this server to this agent; if none match,
            // the update changes nothing and no error is raised.
            Query q = getSession().createQuery("delete from Server2Agent "
                    + "where fromServerId = :fromServerId "
                    + "      and toAgentId = :toAgentId");
            q.setParameter("fromServerId", serverId);
            q.setParameter("toAgentId", agentId);

            q.executeUpdate();
    }
}
