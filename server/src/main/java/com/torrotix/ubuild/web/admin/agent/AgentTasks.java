/*
 * Serves the admin web pages and AJAX endpoints for build agents. It shows, edits and saves a
 * single agent. It lists agents in three groups (configured, ignored, and those that are neither)
 * as paged JSON, and runs bulk ignore, activate, configure, delete, upgrade and restart actions.
 * Single-agent handlers resolve their agent through getAgent, which caches it in the current
 * Conversation and the request so later steps of a page flow reuse it. Each list handler restores
 * agents and keeps those in its group. It then wraps each as a UIAgent carrying live status plus
 * restart and upgrade flags, filters by status, sorts, and writes one page as JSON. Bulk handlers
 * read the "ids" parameter, act on each agent, and answer with per-outcome name lists serialized
 * by Gson.
 */
package com.torrotix.ubuild.web.admin.agent;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agent.AgentStatusEnum;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentRestartService;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.agent.AgentUpgradeService;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.admin.agentpool.AgentPoolTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.search.QueryFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Controller whose public handlers each take the servlet request and response and return a
 * DynamicResponse. assertPermission demands AGENT_VIEW, and editAgent and saveAgent also demand
 * AGENT_MANAGEMENT through checkWritePermission.
 */
public class AgentTasks extends SystemAdminSecured
        implements Trailable {

    private final static Logger log = Logger.getLogger(AgentTasks.class);

    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";
    /**
     * Request parameter carrying the agent ids for each id-based bulk action below (ignore,
     * activate, configure, delete, upgrade, restart), read with Form.getIds.
     */
    public static final String PARAM_AGENT_IDS = "ids";

    /**
     * Session keys under which the matching set...RowsPerPage handler stores the page size exactly
     * as the client sent it, as an unparsed string.
     */
    public static final String SESSION_CONFIGURED_ROWS_PER_PAGE = "configuredAgentRowsPerPage";
    public static final String SESSION_INACTIVE_ROWS_PER_PAGE = "inactiveAgentRowsPerPage";
    public static final String SESSION_IGNORED_ROWS_PER_PAGE = "ignoredAgentRowsPerPage";

    /**
     * Shared factory used by getAgent; the other handlers call AgentFactory.getInstance() directly
     * instead.
     */
    private static AgentFactory factory = AgentFactory.getInstance();

    /**
     * Fails through SystemFunction.assertPermission when the current user lacks the system-wide
     * AGENT_MANAGEMENT permission; the check is the same for every agent passed in.
     */
    static void checkWritePermission(Agent agent) {
        SystemFunction.assertPermission(UBuildAction.AGENT_MANAGEMENT);
    }

    /**
     * Non-throwing counterpart of checkWritePermission: reports whether the current user holds
     * AGENT_MANAGEMENT.
     */
    static boolean hasWritePermission(Agent agent)
            throws PersistenceException {
        return SystemFunction.hasPermission(UBuildAction.AGENT_MANAGEMENT);
    }

    /**
     * Resolves the agent for this request from two sources: the "agent_id" parameter and the
     * "agent" attribute of the current Conversation. The conversation copy is used unless the
     * request names a different id, in which case that id is restored from the factory. Example:
     * the conversation holds agent 5 and agent_id=7 arrives, so agent 7 is restored and replaces
     * the cached one. With no agent_id and agent 5 cached, agent 5 is returned without a reload.
     * The result is published to the request for the JSP and back into the conversation for the
     * next step.
     */
    public Agent getAgent(HttpServletRequest request)
            throws Exception {
        Agent result = null;
        Long id = Form.getId(request, "agent_id");
        Conversation conversation = Conversation.get();
        if (conversation != null) {
            result = (Agent)conversation.getAttribute("agent");
        }
        // Reload only when an id was supplied and it differs from the cached agent, or nothing is
        // cached; a matching id keeps the existing conversation object.
        if (id != null
                && (result == null || !id.equals(result.getId()))) {
            result = factory.restore(id);
        }
        // Reached when there was no usable id and the conversation held no agent. getTrail catches
        // this specific exception type to fall back to the generic agents trail.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("AgentIsMissing")); //$NON-NLS-1$
        }

        request.setAttribute("agent", result); //$NON-NLS-1$
        if (conversation != null) {
            conversation.setAttribute("agent", result); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Base requirement for this controller: the user must hold AGENT_VIEW; write operations layer
     * AGENT_MANAGEMENT on top.
     */
    @Override
    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.AGENT_VIEW);
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest).
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Stays null when getAgent fails with anything other than AttributeMissingException, so
        // callers must accept a missing trail.
        BreadCrumbTrail trail = null;
        try {
            Agent agent = getAgent(request);
            // An agent is known, so the trail leads to that agent's page.
            trail = BreadCrumbTrail.createOpenAgentsCrumbTrail(agent);
        }
        catch (AttributeMissingException e) {
            // No agent in the request or conversation: show the trail for the agents admin list
            // instead.
            trail = BreadCrumbTrail.createAdminAgentsCrumbTrail();
        }
        catch (Exception e) {
            // ignored; no trail is returned
        }
        return trail;
    }

    /**
     * Returns the URL that get forwarded to when a conversation is not found.
     */
    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the agent list rather than to a page that
        // needs a cached agent.
        return methodUrl("viewList");
    }

    /**
     * Supplies no secured persistent object for any request of this controller.
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        return null;
    }

    /**
     * Plain forward to the list JSP; no agent data or attributes are attached to this response.
     */
    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new ForwardResponse(jspUrl("viewAgentList")); //$NON-NLS-1$
    }

    /**
     * Raises at most one of the four progress flags, in fixed precedence: restarting, then queued
     * for restart, then upgrading, then queued for upgrade. Restart state is matched by agent id,
     * upgrade state by endpoint id. Example: an agent whose id is in restartingAgentIds and whose
     * endpoint is also in upgradingEndpointIds gets only the restarting flag. pruneAgentsByStatus
     * then lists it under RESTARTING and not under UPGRADING.
     */
    protected void setUpgradeRestartStatuses(UIAgent uiAgent, Agent agent,
            Set<Long> restartingAgentIds, Set<Long> queuedForRestartAgentIds,
            Set<String> upgradingEndpointIds, Set<String> queuedForUpgradeEndpointIds) {
        if (restartingAgentIds.contains(agent.getId())) {
            uiAgent.setRestarting(true);
        }
        else if (queuedForRestartAgentIds.contains(agent.getId())) {
            uiAgent.setQueuedForRestart(true);
        }
        else if (upgradingEndpointIds.contains(agent.getEndpointId())) {
            uiAgent.setUpgrading(true);
        }
        else if (queuedForUpgradeEndpointIds.contains(agent.getEndpointId())) {
            uiAgent.setQueuedForUpgrade(true);
        }
    }

    /**
     * Turns the restart service's array of agents being restarted into an id set for constant-time
     * lookups. A null array yields an empty set.
     */
    protected Set<Long> getRestartingIdSet() {
        Set<Long> result = new HashSet<Long>();
        AgentRestartService agentRestartService = AgentRestartService.getInstance();
        Agent[] restartingAgents = agentRestartService.getAgentsBeingRestarted();
        if (restartingAgents != null) {
            for (Agent agent : restartingAgents) {
                result.add(agent.getId());
            }
        }
        return result;
    }

    /**
     * Copies the upgrade service's endpoint ids into a fresh set. Unlike the restart helpers there
     * is no null check, so the service must return a non-null collection here.
     */
    protected Set<String> getUpgradingEndpointIds() {
        AgentUpgradeService agentUpgradeService = AgentUpgradeService.getInstance();
        return new HashSet<String>(agentUpgradeService.getEndpointIdsBeingUpgraded());
    }

    /**
     * Same as getRestartingIdSet but for agents waiting in the restart queue; a null array again
     * gives an empty set.
     */
    protected Set<Long> getQueuedForRestartIdSet() {
        Set<Long> result = new HashSet<>();
        AgentRestartService agentRestartService = AgentRestartService.getInstance();
        Agent[] queuedFoRestartAgents = agentRestartService.getAgentsQueuedForRestart();
        if (queuedFoRestartAgents != null) {
            for (Agent agent : queuedFoRestartAgents) {
                result.add(agent.getId());
            }
        }
        return result;
    }

    /**
     * Endpoint ids waiting for an upgrade, copied into a new set; like getUpgradingEndpointIds it
     * needs a non-null collection from the service.
     */
    protected Set<String> getQueuedForUpgradeEndpointIds() {
        AgentUpgradeService agentUpgradeService = AgentUpgradeService.getInstance();
        return new HashSet<>(agentUpgradeService.getEndpointIdsQueuedForUpgrade());
    }

    /**
     * Remembers the configured-list page size in the session under
     * SESSION_CONFIGURED_ROWS_PER_PAGE. The value is not checked, and the reply is always the same
     * small XML success document.
     */
    public DynamicResponse setConfiguredAgentRowsPerPage(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        String rowsPerPage = Form.get(request, "rowsPerPage");
        request.getSession().setAttribute(SESSION_CONFIGURED_ROWS_PER_PAGE, rowsPerPage);

        return new ContentResponse("text/xml", "<result>success</result>"); //$NON-NLS-1$
    }

    /**
     * Paged JSON feed of configured agents. It reads filter, sort, dir, startIndex, results and
     * status from the request, then loads agents (all of them, or those matching the filter). It
     * keeps the configured ones, wraps each in a UIAgent, filters by status and sorts. Finally it
     * writes only the requested slice, while totalRecords reports the size of the whole filtered
     * list.
     */
    public DynamicResponse configuredAgentList(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        Agent[] agentList = null;
        String filter = Form.get(request, "filter"); //$NON-NLS-1$
        log.debug("filter:" + filter); //$NON-NLS-1$
        String sort = Form.get(request, "sort"); //$NON-NLS-1$
        log.debug("sort:" + sort); //$NON-NLS-1$
        String dir = Form.get(request, "dir"); //$NON-NLS-1$
        log.debug("dir:" + dir); //$NON-NLS-1$
        // Form.getInteger yields an Integer that is unboxed into int here, so startIndex and
        // results must be present in the request.
        int startIndex = Form.getInteger(request, "startIndex"); //$NON-NLS-1$
        log.debug("startIndex:" + startIndex); //$NON-NLS-1$
        int results = Form.getInteger(request, "results"); //$NON-NLS-1$
        log.debug("results:" + results); //$NON-NLS-1$

        String statusName = Form.get(request, "status"); //$NON-NLS-1$
        log.debug("status:" + statusName); //$NON-NLS-1$

        // A null, empty or whitespace-only filter loads every agent. Otherwise QueryFormatter
        // turns the user's text into the pattern that the name/host/description query expects.
        if (StringUtils.isBlank(filter)) {
            agentList = AgentFactory.getInstance().restoreAll();
        }
        else {
            String formattedFilter = new QueryFormatter().formatQuery(filter);

            agentList = AgentFactory.getInstance()
                    .restoreAllWhereNameHostDescLike(formattedFilter);
        }

        // get sort field
        boolean ascending = true;
        // Any dir beginning with a lowercase "d" (for example "desc") means descending; everything
        // else, including "DESC", stays ascending. dir itself must be present, since startsWith is
        // called on it.
        if (dir.startsWith("d")) { //$NON-NLS-1$
            ascending = false;
        }

        // The four restart and upgrade snapshots are taken once, before the loop, so every agent
        // in this response is judged against the same state using set lookups.
        Set<Long> restartingAgentIds = getRestartingIdSet();
        Set<Long> queuedForRestartAgentIds = getQueuedForRestartIdSet();
        Set<String> upgradingAgentIds = getUpgradingEndpointIds();
        Set<String> queuedForUpgradeAgentIds = getQueuedForUpgradeEndpointIds();

        AgentManager manager = AgentManager.getInstance();
        // Live status per endpoint id, looked up for each agent in getUIAgent.
        Map<String, AgentStatus> agentStatusMap = manager.getAgentStatusMap();

        List<UIAgent> uiAgentList = new ArrayList<UIAgent>();
        if (agentList != null && agentList.length > 0) {
            for (Agent agent : agentList) {
                // Only configured agents belong in this list, whatever their ignored flag.
                if (agent.isConfigured()) {
                    UIAgent uiAgent = getUIAgent(agent, restartingAgentIds, queuedForRestartAgentIds,
                            upgradingAgentIds, queuedForUpgradeAgentIds, agentStatusMap);
                    uiAgentList.add(uiAgent);
                }
            }
        }

        // Status filtering and sorting run before paging, so totalRecords and startIndex refer to
        // the filtered, ordered list and not to all restored agents.
        uiAgentList = pruneAgentsByStatus(uiAgentList, statusName);
        uiAgentList = sortAgents(uiAgentList, sort, ascending);

        int count = 0;
        // set the JSON result string
        StringBuilder result = new StringBuilder("{"); //$NON-NLS-1$
        // The JSON envelope is assembled by hand; each row's JSON comes from UIAgent.toJSON.
        result.append("\"totalRecords\":" + uiAgentList.size() + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"startIndex\":" + startIndex + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"response\":{\"results\":["); //$NON-NLS-1$
        // Copies at most results rows starting at startIndex and stops early at the end of the
        // list. Example: 23 agents, startIndex=20, results=10 gives i = 20, 21, 22, so three rows,
        // with totalRecords still 23. A startIndex past the end yields an empty array.
        for(int i = startIndex; i < startIndex + results && i < uiAgentList.size(); i++) {
            UIAgent uiAgent = uiAgentList.get(i);
            result.append(uiAgent.toJSON());
            result.append(","); //$NON-NLS-1$
            count++;
        }

        // remove trailing comma in list
        if (count > 0) {
            // Drops the comma after the last row. The count check matters: on an empty page the
            // last character is the '[' of the array, which must not be removed, so the output
            // becomes "results":[].
            result.replace(result.length() - 1, result.length(), ""); //$NON-NLS-1$
        }

        // Closes the results array, the response object and the outer object, in that order.
        result.append("]}}"); //$NON-NLS-1$
        
        // adding that header so browser don't cache ajax calls
        response.setHeader("Cache-Control", "no-cache");

        return new ContentResponse("application/json", result.toString()); //$NON-NLS-1$
    }

    /**
     * Keeps only agents whose flags fit the requested AgentStatusEnum name. A null or empty name
     * returns the input list itself, not a copy. An unknown name makes Enum.valueOf throw
     * IllegalArgumentException. The four progress statuses match on their own flag. ONLINE,
     * ONLINE_WRONG_VERSION and OFFLINE each require all four progress flags to be clear, and are
     * then split by online state and, for online agents, by version.
     */
    private List<UIAgent> pruneAgentsByStatus(List<UIAgent> uiAgentList, String statusName) {
        List<UIAgent> result = null;
        if (statusName != null && statusName.length() > 0) {
            AgentStatusEnum type = AgentStatusEnum.valueOf(statusName);
            result = new ArrayList<UIAgent>();
            for (UIAgent agent : uiAgentList) {
                switch (type) {
                    case UPGRADING:
                        if (agent.isUpgrading()) {
                            result.add(agent);
                        }
                        break;
                    case QUEUED_FOR_UPGRADE:
                        if (agent.isQueuedForUpgrade()) {
                            result.add(agent);
                        }
                        break;
                    case RESTARTING:
                        if (agent.isRestarting()) {
                            result.add(agent);
                        }
                        break;
                    case QUEUED_FOR_RESTART:
                        if (agent.isQueuedForRestart()) {
                            result.add(agent);
                        }
                        break;
                    // Online, right version and idle. An online agent with an upgrade pending
                    // appears only under its progress status, never here.
                    case ONLINE:
                        if (agent.isCorrectVersion() && agent.isOnline() && !agent.isUpgrading() &&
                                !agent.isQueuedForUpgrade() && !agent.isRestarting() &&
                                !agent.isQueuedForRestart()) {
                            result.add(agent);
                        }
                        break;
                    case ONLINE_WRONG_VERSION:
                        if (agent.isOnline() && !agent.isCorrectVersion() &&
                                !agent.isUpgrading() && !agent.isQueuedForUpgrade() &&
                                !agent.isRestarting() && !agent.isQueuedForRestart()) {
                            result.add(agent);
                        }
                        break;
                    // Offline ignores the version, so any idle agent that is not online lands here
                    // regardless of version.
                    case OFFLINE:
                        if (!agent.isOnline() && !agent.isUpgrading() && !agent.isQueuedForUpgrade() &&
                                !agent.isRestarting() && !agent.isQueuedForRestart()) {
                            result.add(agent);
                        }
                        break;
                    // Any AgentStatusEnum constant without a case above is rejected with a
                    // translated message naming that constant.
                    default:
                        throw new IllegalArgumentException(
                                TranslateMessage.translate("AgentIllegalStatusException", type.name())
                        );
                }
            }
        }
        else {
            // The caller's list is passed through unchanged; sortAgents then sorts this same
            // instance in place.
            result = uiAgentList;
        }

        return result;
    }

    /**
     * Sorts the given list in place with Collections.sort and returns the same instance. sortBy is
     * compared case-insensitively against "host", "version" and "status". Any other value,
     * including null, sorts by name. Descending order wraps the same comparator in
     * Collections.reverseOrder rather than reversing the list afterwards, so rows that compare
     * equal keep their prior relative order.
     */
    private List<UIAgent> sortAgents(List<UIAgent> uiAgentList, String sortBy, boolean ascending) {
        if ("host".equalsIgnoreCase(sortBy)) {
            if (ascending) {
                Collections.sort(uiAgentList, new UIAgent.HostComparator());
            }
            else {
                Collections.sort(uiAgentList, Collections.reverseOrder(new UIAgent.HostComparator()));
            }
        }
        else if ("version".equalsIgnoreCase(sortBy)) {
            if (ascending) {
                Collections.sort(uiAgentList, new UIAgent.VersionComparator());
            }
            else {
                Collections.sort(uiAgentList, Collections.reverseOrder(new UIAgent.VersionComparator()));
            }
        }
        else if ("status".equalsIgnoreCase(sortBy)) {
            if (ascending) {
                Collections.sort(uiAgentList, new UIAgent.StatusComparator());
            }
            else {
                Collections.sort(uiAgentList, Collections.reverseOrder(new UIAgent.StatusComparator()));
            }
        }
        else {
            if (ascending) {
                Collections.sort(uiAgentList, new UIAgent.NameComparator());
            }
            else {
                Collections.sort(uiAgentList, Collections.reverseOrder(new UIAgent.NameComparator()));
            }
        }

        return uiAgentList;
    }

    /**
     * Remembers the ignored-list page size in the session under SESSION_IGNORED_ROWS_PER_PAGE and
     * always answers with the fixed XML success body.
     */
    public DynamicResponse setIgnoredAgentRowsPerPage(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        String rowsPerPage = Form.get(request, "rowsPerPage");
        request.getSession().setAttribute(SESSION_IGNORED_ROWS_PER_PAGE, rowsPerPage);

        return new ContentResponse("text/xml", "<result>success</result>"); //$NON-NLS-1$
    }

    /**
     * Paged JSON feed of ignored agents. It follows the same steps, parameters and output format
     * as configuredAgentList, and differs only in which agents it keeps.
     */
    public DynamicResponse ignoredAgentList(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        Agent[] agentList = null;
        String filter = Form.get(request, "filter"); //$NON-NLS-1$
        log.debug("filter:" + filter); //$NON-NLS-1$
        String sort = Form.get(request, "sort"); //$NON-NLS-1$
        log.debug("sort:" + sort); //$NON-NLS-1$
        String dir = Form.get(request, "dir"); //$NON-NLS-1$
        log.debug("dir:" + dir); //$NON-NLS-1$
        int startIndex = Form.getInteger(request, "startIndex"); //$NON-NLS-1$
        log.debug("startIndex:" + startIndex); //$NON-NLS-1$
        int results = Form.getInteger(request, "results"); //$NON-NLS-1$
        log.debug("results:" + results); //$NON-NLS-1$

        String statusName = Form.get(request, "status"); //$NON-NLS-1$
        log.debug("status:" + statusName); //$NON-NLS-1$

        if (StringUtils.isBlank(filter)) {
            agentList = AgentFactory.getInstance().restoreAll();
        }
        else {
            String formattedQuery = new QueryFormatter().formatQuery(filter);

            agentList = AgentFactory.getInstance()
                    .restoreAllWhereNameHostDescLike(formattedQuery);
        }

        // get sort field
        boolean ascending = true;
        // Same rule as in configuredAgentList: only a dir starting with lowercase "d" sorts
        // descending.
        if (dir.startsWith("d")) { //$NON-NLS-1$
            ascending = false;
        }

        Set<Long> restartingAgentIds = getRestartingIdSet();
        Set<Long> queuedForRestartAgentIds = getQueuedForRestartIdSet();
        Set<String> upgradingAgentIds = getUpgradingEndpointIds();
        Set<String> queuedForUpgradeAgentIds = getQueuedForUpgradeEndpointIds();

        AgentManager manager = AgentManager.getInstance();
        Map<String, AgentStatus> agentStatusMap = manager.getAgentStatusMap();

        List<UIAgent> uiAgentList = new ArrayList<UIAgent>();
        if (agentList != null && agentList.length > 0) {
            for (Agent agent : agentList) {
                // Keeps agents with the ignored flag set, whether or not they are also configured.
                if (agent.isIgnored()) {
                    UIAgent uiAgent = getUIAgent(agent, restartingAgentIds, queuedForRestartAgentIds,
                            upgradingAgentIds, queuedForUpgradeAgentIds, agentStatusMap);
                    uiAgentList.add(uiAgent);
                }
            }
        }

        uiAgentList = pruneAgentsByStatus(uiAgentList, statusName);
        uiAgentList = sortAgents(uiAgentList, sort, ascending);

        int count = 0;
        // set the JSON result string
        StringBuilder result = new StringBuilder("{"); //$NON-NLS-1$
        result.append("\"totalRecords\":" + uiAgentList.size() + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"startIndex\":" + startIndex + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"response\":{\"results\":["); //$NON-NLS-1$
        // Paging as in configuredAgentList: rows from startIndex up to results of them, stopping
        // at the list end.
        for(int i = startIndex; i < startIndex + results && i < uiAgentList.size(); i++) {
            UIAgent uiAgent = uiAgentList.get(i);
            result.append(uiAgent.toJSON());
            result.append(","); //$NON-NLS-1$
            count++;
        }

        // remove trailing comma in list
        if (count > 0) {
            // Only remove a trailing comma when at least one row was written, otherwise the
            // array's opening bracket would be cut.
            result.replace(result.length() - 1, result.length(), ""); //$NON-NLS-1$
        }

        result.append("]}}"); //$NON-NLS-1$

        // adding that header so browser don't cache ajax calls
        response.setHeader("Cache-Control", "no-cache");

        return new ContentResponse("application/json", result.toString()); //$NON-NLS-1$
    }

    /**
     * Remembers the inactive-list page size in the session under SESSION_INACTIVE_ROWS_PER_PAGE
     * and always answers with the fixed XML success body.
     */
    public DynamicResponse setInactiveAgentRowsPerPage(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        String rowsPerPage = Form.get(request, "rowsPerPage");
        request.getSession().setAttribute(SESSION_INACTIVE_ROWS_PER_PAGE, rowsPerPage);

        return new ContentResponse("text/xml", "<result>success</result>"); //$NON-NLS-1$
    }

    /**
     * Paged JSON feed of agents that are neither configured nor ignored, in the same output format
     * as the other two lists. Unlike them, the sort direction is parsed before the agents are
     * loaded, and the filtered query is a different factory method.
     */
    public DynamicResponse inactiveAgentList(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, IOException {
        Agent[] agentList = null;
        String filter = Form.get(request, "filter"); //$NON-NLS-1$
        log.debug("filter:" + filter); //$NON-NLS-1$
        String sort = Form.get(request, "sort"); //$NON-NLS-1$
        log.debug("sort:" + sort); //$NON-NLS-1$
        String dir = Form.get(request, "dir"); //$NON-NLS-1$
        log.debug("dir:" + dir); //$NON-NLS-1$
        int startIndex = Form.getInteger(request, "startIndex"); //$NON-NLS-1$
        log.debug("startIndex:" + startIndex); //$NON-NLS-1$
        int results = Form.getInteger(request, "results"); //$NON-NLS-1$
        log.debug("results:" + results); //$NON-NLS-1$

        String statusName = Form.get(request, "status"); //$NON-NLS-1$
        log.debug("status:" + statusName); //$NON-NLS-1$

        // get sort field
        boolean ascending = true;
        if (dir.startsWith("d")) { //$NON-NLS-1$
            ascending = false;
        }

        if (StringUtils.isBlank(filter)) {
            agentList = AgentFactory.getInstance().restoreAll();
        }
        else {
            String formattedFilter = new QueryFormatter().formatQuery(filter);

            // A filtered request here uses restoreAllAvailableWhereNameHostDescLike instead of the
            // query the other lists use; the configured and ignored check below is still applied
            // to whatever it returns.
            agentList = AgentFactory.getInstance()
                    .restoreAllAvailableWhereNameHostDescLike(formattedFilter);
        }

        Set<Long> restartingAgentIds = getRestartingIdSet();
        Set<Long> queuedForRestartAgentIds = getQueuedForRestartIdSet();
        Set<String> upgradingAgentIds = getUpgradingEndpointIds();
        Set<String> queuedForUpgradeAgentIds = getQueuedForUpgradeEndpointIds();

        AgentManager manager = AgentManager.getInstance();
        Map<String, AgentStatus> agentStatusMap = manager.getAgentStatusMap();

        List<UIAgent> uiAgentList = new ArrayList<UIAgent>();
        if (agentList != null && agentList.length > 0) {
            for (Agent agent : agentList) {
                // Both flags must be clear, so this list holds the agents that appear in neither
                // the configured nor the ignored list.
                if (!agent.isConfigured() && !agent.isIgnored()) {
                    UIAgent uiAgent = getUIAgent(agent, restartingAgentIds, queuedForRestartAgentIds,
                            upgradingAgentIds, queuedForUpgradeAgentIds, agentStatusMap);
                    uiAgentList.add(uiAgent);
                }
            }
        }

        uiAgentList = pruneAgentsByStatus(uiAgentList, statusName);
        uiAgentList = sortAgents(uiAgentList, sort, ascending);

        int count = 0;
        // set the JSON result string
        StringBuilder result = new StringBuilder("{"); //$NON-NLS-1$
        result.append("\"totalRecords\":" + uiAgentList.size() + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"startIndex\":" + startIndex + ","); //$NON-NLS-1$ //$NON-NLS-2$
        result.append("\"response\":{\"results\":["); //$NON-NLS-1$
        // Paging as in configuredAgentList: at most results rows from startIndex, cut off at the
        // list end.
        for(int i = startIndex; i < startIndex + results && i < uiAgentList.size(); i++) {
            UIAgent uiAgent = uiAgentList.get(i);
            result.append(uiAgent.toJSON());
            result.append(","); //$NON-NLS-1$
            count++;
        }

        // remove trailing comma in list
        if (count > 0) {
            result.replace(result.length() - 1, result.length(), ""); //$NON-NLS-1$
        }

        result.append("]}}"); //$NON-NLS-1$

        // adding that header so browser don't cache ajax calls
        response.setHeader("Cache-Control", "no-cache");

        return new ContentResponse("application/json", result.toString()); //$NON-NLS-1$
    }

    /**
     * Builds one list row from an agent. A null agent is rejected with a translated
     * IllegalArgumentException. The live status is looked up by endpoint id, and Map.get gives
     * null when the agent has no entry, which is passed to the UIAgent constructor as is. The
     * progress flags are applied afterwards, so they sit on top of whatever the constructor set.
     */
    private UIAgent getUIAgent(Agent agent,
            Set<Long> restartingAgentIds, Set<Long> queuedForRestartAgentIds,
            Set<String> upgradingEndpointIds, Set<String> queuedForUpgradeEndpointIds,
            Map<String, AgentStatus> agentStatusMap) {
        if (agent == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("AgentParameterNotNullError")); //$NON-NLS-1$
        }

        AgentStatus status = agentStatusMap.get(agent.getEndpointId());
        UIAgent result = new UIAgent(agent, status);
        setUpgradeRestartStatuses(result, agent, restartingAgentIds, queuedForRestartAgentIds,
                upgradingEndpointIds, queuedForUpgradeEndpointIds);

        return result;
    }

    /**
     * Requires AGENT_MANAGEMENT, then forwards to the viewAgent handler (not straight to the JSP)
     * with mode=edit. viewAgent resolves the same agent again through getAgent and attaches it to
     * its own forward.
     */
    public DynamicResponse editAgent(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        checkWritePermission(agent);

        return new ForwardResponse(methodUrl("viewAgent")) //$NON-NLS-1$
                .addAttr("mode", "edit") //$NON-NLS-2$ //$NON-NLS-1$
                .addAttr("agent", agent); //$NON-NLS-1$
    }

    /**
     * Read-only view: forwards the resolved agent to the viewAgent JSP. editAgent also routes
     * through here, adding its mode attribute.
     */
    public DynamicResponse viewAgent(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);

        return new ForwardResponse(jspUrl("viewAgent")) //$NON-NLS-1$
                .addAttr("agent", agent); //$NON-NLS-1$
    }

    /**
     * Leaves the edit form. A new agent, or one not configured, has no detail page to go back to
     * and returns to the list. Any other agent returns to its view page, with agent_id set so
     * getAgent finds it.
     */
    public DynamicResponse cancelAgent(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        DynamicResponse result;
        if (agent.isNew() || !agent.isConfigured()) {
            result = new RedirectResponse(methodUrl("viewList", false)); //$NON-NLS-1$
        }
        else {
            result = new RedirectResponse(methodUrl("viewAgent")) //$NON-NLS-1$
                    .addParam("agent_id", agent.getId()); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Validates and applies the edit form. throughputMetric must be present and parse as an int.
     * maxJobs must be present and at least 1. Any error forwards back to editAgent with an
     * "errors" request attribute and leaves the agent untouched. Example: throughputMetric="abc"
     * and maxJobs=0 give two field errors and no change. On success the fields are set, the
     * ignored flag is cleared, fixed pool memberships are synced, the agent is stored, and the
     * browser is redirected to its view page.
     */
    public DynamicResponse saveAgent(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        checkWritePermission(agent);
        FormErrors errors = new FormErrors();

        String description = Form.get(request, "description"); //$NON-NLS-1$

        // Default used only on the success path; when parsing fails an error is recorded and this
        // value is never applied.
        int metric = 0;
        String throughputMetricStr = Form.get(request, "throughputMetric"); //$NON-NLS-1$
        if (throughputMetricStr == null) {
            errors.addFieldError("throughputMetric", TranslateMessage.translate("AgentThroughputMetricIsEmptyError")); //$NON-NLS-1$
        }
        else {
            try {
                metric = Integer.parseInt(throughputMetricStr);
            } catch (NumberFormatException e) {
                errors.addFieldError("throughputMetric", TranslateMessage.translate("AgentThroughputMetricIntError")); //$NON-NLS-1$
            }
        }

        Integer maxJobs = Form.getInteger(request, "maxJobs"); //$NON-NLS-1$
        if (maxJobs == null) {
            errors.addFieldError("maxJobs", TranslateMessage.translate("AgentMaxJobsEmptyError")); //$NON-NLS-1$
        }
        else if (maxJobs.intValue() < 1) {
            errors.addFieldError("maxJobs", TranslateMessage.translate("AgentMaxJobsIntError")); //$NON-NLS-1$
        }

        // Boolean.valueOf(String) is true only for "true" in any letter case, so an absent or
        // unchecked "configured" field yields false.
        Boolean configured = Boolean.valueOf(Form.get(request, "configured")); //$NON-NLS-1$

        DynamicResponse result;
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors); //$NON-NLS-1$

            // Forwarding keeps the submitted request parameters and the errors attribute available
            // to the edit page.
            result = new ForwardResponse(methodUrl("editAgent")); //$NON-NLS-1$
        } else {
            agent.setDescription(description);
            agent.setThroughputMetric(metric);
            agent.setMaxJobs(maxJobs);
            agent.setConfigured(configured);
            // Saving always clears the ignored flag, so an ignored agent saved through this form
            // drops out of the ignored list.
            agent.setIgnored(false);

            // Update all server group associations
            AgentPool[] groupArray = AgentPoolFactory.getInstance().restoreAll();
            for (int i = 0; i < groupArray.length; i++) {
                if (groupArray[i] instanceof FixedAgentPool) {
                    FixedAgentPool group = (FixedAgentPool) groupArray[i];
                    boolean includeAgent =
                            Form.isSelected(request, "serverGroup:" + group.getId()); //$NON-NLS-1$
                    if (includeAgent && !group.containsAgent(agent)) {
                        group.addAgent(agent);
                    }
                    else if (!includeAgent && group.containsAgent(agent)) {
                        group.removeAgent(agent);
                    }
                }
            }

            // Stored only after every field and membership change above has been applied.
            agent.store();

            result = new RedirectResponse(methodUrl("viewAgent")) //$NON-NLS-1$
                    .addParam("agent_id", agent.getId()); //$NON-NLS-1$;
        }
        return result;
    }

    /**
     * Moves agents from configured to ignored. Only agents that are configured and not yet ignored
     * change: configured becomes false, ignored becomes true, and the agent is stored. Others are
     * reported in invalidStateNames. The JSON maps "successfulNames" and "invalidStateNames" to
     * the name lists, with an empty list written as null.
     */
    public DynamicResponse ignoreAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to ignore " + agentIds); //$NON-NLS-1$

        List<String> ignoredNamesList = new ArrayList<String>();
        List<String> invalidStateNamesList = new ArrayList<String>();

        for (Long agentId : agentIds) {
            // Restoring happens outside the try block, so a failure here ends the whole request;
            // agents already handled stay changed.
            Agent agent = AgentFactory.getInstance().restore(agentId);
            try {
                if (agent.isConfigured() && !agent.isIgnored()) {
                    agent.setConfigured(false);
                    agent.setIgnored(true);
                    agent.store();
                    ignoredNamesList.add(agent.getName());
                }
                else {
                    invalidStateNamesList.add(agent.getName());
                }
            }
            catch (AuthorizationRuntimeException are) {
                // When the authorization check fails, the exception message is listed in place of
                // the agent's name.
                invalidStateNamesList.add(are.getMessage());
            }
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !ignoredNamesList.isEmpty() ? ignoredNamesList : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidStateNamesList.isEmpty() ? invalidStateNamesList : null); //$NON-NLS-1$

        Gson gson = new Gson();
        String content = gson.toJson(result);
        log.debug("content:" + content); //$NON-NLS-1$

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }

    /**
     * Reverses ignoreAgents only partly. An agent that is not configured and is ignored gets its
     * ignored flag cleared, while configured stays false. That places it in the inactive list
     * rather than the configured one. Any other agent, or an authorization failure message, goes
     * into invalidStateNames.
     */
    public DynamicResponse activateIgnoredAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to activate " + agentIds); //$NON-NLS-1$

        List<String> activatedNames = new ArrayList<String>();
        List<String> invalidStateNames = new ArrayList<String>();

        for (Long agentId : agentIds) {
            Agent agent = AgentFactory.getInstance().restore(agentId);
            try {
                if (!agent.isConfigured() && agent.isIgnored()) {
                    agent.setIgnored(false);
                    agent.store();
                    activatedNames.add(agent.getName());
                }
                else {
                    invalidStateNames.add(agent.getName());
                }
            }
            catch (AuthorizationRuntimeException are) {
                invalidStateNames.add(are.getMessage());
            }
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !activatedNames.isEmpty() ? activatedNames : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidStateNames.isEmpty() ? invalidStateNames : null); //$NON-NLS-1$

        Gson gson = new Gson();
        String content = gson.toJson(result);
        log.debug("content:" + content); //$NON-NLS-1$

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }

    /**
     * Sets configured=true on each agent not yet configured and stores it; the ignored flag is
     * left as it is. Already configured agents are reported in invalidStateNames, as are
     * authorization failure messages.
     */
    public DynamicResponse configureAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to configure " + agentIds); //$NON-NLS-1$

        List<String> configuredNames = new ArrayList<String>();
        List<String> invalidStateNames = new ArrayList<String>();

        for (Long agentId : agentIds) {
            Agent agent = AgentFactory.getInstance().restore(agentId);
            try {
                if (!agent.isConfigured()) {
                    agent.setConfigured(true);
                    agent.store();
                    configuredNames.add(agent.getName());
                }
                else {
                    invalidStateNames.add(agent.getName());
                }
            }
            catch (AuthorizationRuntimeException are) {
                invalidStateNames.add(are.getMessage());
            }
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !configuredNames.isEmpty() ? configuredNames : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidStateNames.isEmpty() ? invalidStateNames : null); //$NON-NLS-1$

        Gson gson = new Gson();
        String content = gson.toJson(result);
        log.debug("content:" + content); //$NON-NLS-1$

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }

    /**
     * Deletes only agents whose live status reports offline; online agents are listed in
     * invalidStateNames. An UnableToDeleteException becomes a translated entry in "errors". Any
     * other exception ends the request, and earlier deletions are not undone. All three lists are
     * written as null when empty.
     */
    public DynamicResponse deleteAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to delete " + agentIds); //$NON-NLS-1$

        List<String> deletedAgentNames = new ArrayList<String>();
        List<String> invalidState = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();

        for (Long agentId : agentIds) {
            Agent agent = AgentFactory.getInstance().restore(new Long(agentId));

            AgentManager manager = AgentManager.getInstance();
            // The status object must exist for every requested agent, because isOnline is called
            // on it without a check.
            AgentStatus status = manager.getAgentStatus(agent);

            if (!status.isOnline()) {
                try {
                    agent.delete();
                    deletedAgentNames.add(agent.getName());
                }
                catch (UnableToDeleteException e) {
                    log.debug(e, e);
                    // Packs the name and cause into one "name|message" argument for the translated
                    // message, falling back to the exception's toString when it has no message.
                    // Example: agent build-01 with message "in use" gives "build-01|in use".
                    String input = agent.getName() + "|" + (e.getMessage() != null ? e.getMessage() : e.toString()); //$NON-NLS-1$
                    String errorMessage = TranslateMessage.translate("AgentDeleteError", input); //$NON-NLS-1$
                    errors.add(errorMessage);
                }
            }
            else {
                invalidState.add(agent.getName());
            }
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !deletedAgentNames.isEmpty() ? deletedAgentNames : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidState.isEmpty() ? invalidState : null); //$NON-NLS-1$
        result.put("errors", !errors.isEmpty() ? errors : null); //$NON-NLS-1$
        Gson gson = new Gson();
        String content = gson.toJson(result);
        log.debug("content:" + content); //$NON-NLS-1$

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }

    /**
     * Finishes the agent page flow. It clears the session's "originatingUrl", then redirects to
     * the agent pool page when an agentPoolId parameter came in, otherwise to the agent list.
     */
    public DynamicResponse doneAgent(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        String agentPoolId = request.getParameter("agentPoolId");
        request.getSession().removeAttribute("originatingUrl");

        DynamicResponse result;
        if (agentPoolId == null) {
            result = new RedirectResponse(methodUrl("viewList", false)); //$NON-NLS-1$
        }
        else {
            // A throwaway AgentPoolTasks instance only builds that controller's method URL; the
            // pool id is passed through unchanged as a parameter.
            result = new RedirectResponse(
                    new AgentPoolTasks().methodUrl("viewAgentPool")) //$NON-NLS-1$
                    .addParam("agentPoolId", agentPoolId); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Shows the connection test page for the resolved agent; the test itself runs in
     * testAgentConnectionAjax.
     */
    public DynamicResponse testAgentConnection(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Agent agent = getAgent(request);
        return new ForwardResponse(jspUrl("testAgentConnection")) //$NON-NLS-1$
                .addAttr("agent", agent); //$NON-NLS-1$
    }

    /**
     * Returns whatever AgentManager.ping reports as the response body. If ping throws, the
     * translated failure text is logged with the exception and returned in its place. A failure in
     * getAgent, which happens before the try block, still propagates.
     */
    public DynamicResponse testAgentConnectionAjax(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.info("Agent Connection Test initiated."); //$NON-NLS-1$
        Agent agent = getAgent(request);

        AgentManager manager = AgentManager.getInstance();
        String result = null;

        try {
            result = manager.ping(agent);
        }
        catch (Exception e) {
            log.warn(TranslateMessage.translate("AgentTestFailError", e.getMessage()), e); //$NON-NLS-1$
            result = TranslateMessage.translate("AgentTestFailError", e.getMessage()); //$NON-NLS-1$
        }
        return new ContentResponse("application/json", result); //$NON-NLS-1$
    }

    /**
     * Queues upgrades for agents that are online and report a version different from the server's;
     * other agents go to invalidStateNames. Names are listed as upgraded before the service call.
     * Example: ids 1 (online, old version) and 2 (offline) give successfulNames [1's name] and
     * invalidStateNames [2's name]. No configured check is made here, unlike restartAgents.
     */
    public DynamicResponse upgradeAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to upgrade " + agentIds); //$NON-NLS-1$

        List<String> upgradedNames = new ArrayList<String>();
        List<String> invalidStateNames = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();
        List<Agent> agentsToUpgrade = new ArrayList<Agent>();

        // separate into list of agents which can be upgraded and others cannot
        for (Long agentId : agentIds) {
            Agent agent = AgentFactory.getInstance().restore(agentId);
            AgentManager manager = AgentManager.getInstance();
            AgentStatus status = manager.getAgentStatus(agent);

            if (!status.isSameVersion() && status.isOnline()) {
                agentsToUpgrade.add(agent);
                upgradedNames.add(agent.getName());
            }
            else {
                invalidStateNames.add(agent.getName());
            }
        }

        // upgrade all agents which can be upgraded
        if (!agentsToUpgrade.isEmpty()) {
            try {
                AgentUpgradeService.getInstance().upgradeAgents(agentsToUpgrade);
            }
            catch (Exception e) {
                // A failed batch call means none of the listed agents were handed over, so the
                // success list is emptied and only the error message is reported.
                upgradedNames.clear();
                errors.add(e.getMessage());
            }
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !upgradedNames.isEmpty() ? upgradedNames : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidStateNames.isEmpty() ? invalidStateNames : null); //$NON-NLS-1$
        result.put("errors", !errors.isEmpty() ? errors : null); //$NON-NLS-1$
        Gson gson = new Gson();
        String content = gson.toJson(result);

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }

    /**
     * Restarts every agent that is not ignored, without checking online state or the configured
     * flag. Any exception, from restoring or from the restart service, becomes a single error. The
     * page is then forwarded back to the list with an "errors" request attribute. On success the
     * browser is redirected to the list with a translated okMessage in the session.
     */
    public DynamicResponse restartAllAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        List<String> errors = new ArrayList<String>();
        try {
            Agent[] agentArray = AgentFactory.getInstance().restoreAllNotIgnored();

            List<Agent> agents = Arrays.asList(agentArray);
            AgentRestartService.getInstance().restartAgents(agents);
        } catch (Exception e) {
            errors.add(e.getMessage());
        }

        DynamicResponse result;
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors); //$NON-NLS-1$

            result = new ForwardResponse(methodUrl("viewList")); //$NON-NLS-1$
        }
        else {
            result = new RedirectResponse(methodUrl("viewList", false)) //$NON-NLS-1$
                    .addSessionAttr("okMessage", TranslateMessage.translate("AgentScheduledRestartMessage")); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Restarts the selected agents that are configured and online; the rest are reported in
     * invalidStateNames. Unlike upgradeAgents, the restart service is called even when no agent
     * qualified. If the service throws, its message is added to "errors" while restartedNames is
     * kept, so the response can report names and an error together.
     */
    public DynamicResponse restartAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Long[] agentIds = Form.getIds(request, PARAM_AGENT_IDS);
        log.debug("Agents to restart " + agentIds); //$NON-NLS-1$

        List<String> restartedNames = new ArrayList<String>();
        List<String> invalidStateNames = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();
        List<Agent> agentsToRestart = new ArrayList<Agent>();

        // separate into list of configured online agents to restart and others cannot
        for (Long agentId : agentIds) {
            Agent agent = AgentFactory.getInstance().restore(agentId);
            AgentManager manager = AgentManager.getInstance();
            AgentStatus status = manager.getAgentStatus(agent);

            // Both conditions are needed: the agent must be configured and its live status online.
            if (agent.isConfigured() && status.isOnline()) {
                agentsToRestart.add(agent);
                restartedNames.add(agent.getName());
            }
            else {
                invalidStateNames.add(agent.getName());
            }
        }

        try {
            AgentRestartService.getInstance().restartAgents(agentsToRestart);
        }
        catch (Exception e) {
            errors.add(e.getMessage());
        }

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("successfulNames", !restartedNames.isEmpty() ? restartedNames : null); //$NON-NLS-1$
        result.put("invalidStateNames", !invalidStateNames.isEmpty() ? invalidStateNames : null); //$NON-NLS-1$
        result.put("errors", !errors.isEmpty() ? errors : null); //$NON-NLS-1$
        Gson gson = new Gson();
        String content = gson.toJson(result);
        log.debug("content:" + content); //$NON-NLS-1$

        return new ContentResponse("application/json", content); //$NON-NLS-1$
    }
}
