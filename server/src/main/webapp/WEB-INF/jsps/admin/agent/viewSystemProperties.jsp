<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>System properties of agent <c:out value="${agent.name}"/></h1>
<table>
  <tr><th>Name</th><th>Value</th></tr>
  <c:forEach var="p" items="${properties}"><tr><td><c:out value="${p.key}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach>
</table>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}">Back to the agent</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
