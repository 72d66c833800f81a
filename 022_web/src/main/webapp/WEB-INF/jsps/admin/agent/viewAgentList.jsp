<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.agent.AgentFactory" %>
<% request.setAttribute("agents", AgentFactory.getInstance().restoreAll()); %>
<h1>Agents</h1>
<table>
  <tr><th>Name</th><th>Host</th><th>Description</th><th>Configured</th><th>Ignored</th></tr>
  <c:forEach var="agent" items="${agents}">
  <tr><td><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}"><c:out value="${agent.name}"/></a></td>
      <td><c:out value="${agent.hostname}"/></td><td><c:out value="${agent.description}"/></td>
      <td><c:out value="${agent.configured}"/></td><td><c:out value="${agent.ignored}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty agents}"><p>No agent has connected yet.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
