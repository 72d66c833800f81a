<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.HashMap, java.util.Map, com.torrotix.ubuild.domain.agent.Agent, com.torrotix.ubuild.domain.agent.AgentFactory, com.torrotix.ubuild.services.agent.AgentManager, com.torrotix.ubuild.services.agent.AgentStatus, com.torrotix.ubuild.web.admin.agent.UIAgent" %>
<%
    Agent[] agentArray = AgentFactory.getInstance().restoreAll();
    Map<String, AgentStatus> statusMap = AgentManager.getInstance().getAgentStatusMap();
    Map<Long, String> agentStatus = new HashMap<Long, String>();
    for (Agent a : agentArray) {
        agentStatus.put(a.getId(), new UIAgent(a, statusMap.get(a.getEndpointId())).getStatus());
    }
    request.setAttribute("agents", agentArray);
    request.setAttribute("agentStatus", agentStatus);
%>
<h1>Agents</h1>
<table>
  <tr><th>Name</th><th>Status</th><th>Host</th><th>Description</th><th>Configured</th><th>Ignored</th></tr>
  <c:forEach var="agent" items="${agents}">
  <tr><td><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}"><c:out value="${agent.name}"/></a></td>
      <td><c:out value="${agentStatus[agent.id]}"/></td>
      <td><c:out value="${agent.hostname}"/></td><td><c:out value="${agent.description}"/></td>
      <td><c:out value="${agent.configured}"/></td><td><c:out value="${agent.ignored}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty agents}"><p>No agent has connected yet.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
