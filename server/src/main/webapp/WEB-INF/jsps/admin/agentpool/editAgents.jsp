<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.agent.AgentFactory" %>
<% request.setAttribute("configuredAgents", AgentFactory.getInstance().restoreAllConfigured()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/agentpool/AgentPoolTasks"/>
<h1>Agents of pool <c:out value="${agentPool.name}"/></h1>
<table>
  <tr><th>Name</th><th>Host</th><th>In the pool</th><th></th></tr>
  <c:forEach var="agent" items="${configuredAgents}"><c:set var="inPool" value="${agentPool.containsAgent(agent)}"/>
  <tr><td><c:out value="${agent.name}"/></td><td><c:out value="${agent.hostname}"/></td><td>${inPool ? 'yes' : 'no'}</td>
      <td><a href="${tasks}/${inPool ? 'removeAgent' : 'addAgent'}?cid=${cid}&amp;agentPoolId=${agentPool.id}&amp;agent_id=${agent.id}">${inPool ? 'Remove' : 'Add'}</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/viewAgentPool?cid=${cid}&amp;agentPoolId=${agentPool.id}">Done</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
