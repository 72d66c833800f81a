<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.ArrayList, java.util.HashMap, java.util.List, java.util.Map, com.torrotix.ubuild.domain.agent.Agent, com.torrotix.ubuild.domain.agentpool.AgentPool, com.torrotix.ubuild.domain.agentpool.AgentPoolFactory, com.torrotix.ubuild.domain.agentpool.FixedAgentPool" %>
<h1>Agent <c:out value="${agent.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<%
    // saveAgent keeps the agent in the fixed pools whose serverGroup:<pool id> box is posted
    Agent editedAgent = (Agent) request.getAttribute("agent");
    List<FixedAgentPool> fixedPools = new ArrayList<FixedAgentPool>();
    Map<Long, Boolean> poolMember = new HashMap<Long, Boolean>();
    for (AgentPool pool : AgentPoolFactory.getInstance().restoreAll()) {
        if (pool instanceof FixedAgentPool) {
            fixedPools.add((FixedAgentPool) pool);
            poolMember.put(pool.getId(), ((FixedAgentPool) pool).containsAgent(editedAgent));
        }
    }
    request.setAttribute("fixedPools", fixedPools);
    request.setAttribute("poolMember", poolMember);
%>
<form method="post" action="${ctx}/tasks/admin/agent/AgentTasks/saveAgent">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="agent_id" value="${agent.id}">
  <p><label>Description <input type="text" name="description" value="<c:out value='${agent.description}'/>"></label></p>
  <p><label>Maximum jobs <input type="text" name="maxJobs" value="${agent.maxJobs}"></label> <ub:message field="maxJobs" cssClass="error"/></p>
  <p><label>Throughput metric <input type="text" name="throughputMetric" value="${agent.throughputMetric}"></label> <ub:message field="throughputMetric" cssClass="error"/></p>
  <p><label><input type="checkbox" name="configured" value="true" ${agent.configured ? 'checked' : ''}> Configured</label></p>
  <p>Pools: <c:forEach var="pool" items="${fixedPools}"><label><input type="checkbox" name="serverGroup:${pool.id}" value="true" ${poolMember[pool.id] ? 'checked' : ''}> <c:out value="${pool.name}"/></label> </c:forEach></p>
  <p><input type="submit" value="Save"></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Host</th><td><c:out value="${agent.hostname}"/></td></tr>
  <tr><th>Endpoint</th><td><c:out value="${agent.endpointId}"/></td></tr>
  <tr><th>Description</th><td><c:out value="${agent.description}"/></td></tr>
  <tr><th>Maximum jobs</th><td><c:out value="${agent.maxJobs}"/></td></tr>
  <tr><th>Configured</th><td><c:out value="${agent.configured}"/></td></tr>
</table>
<h2>Environment</h2>
<table><c:forEach var="e" items="${agent.environment}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/editAgent?agent_id=${agent.id}">Edit</a>
 | <a href="${ctx}/tasks/admin/agent/AgentTasks/testAgentConnection?agent_id=${agent.id}">Test connection</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
