<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/agentrelay/AgentRelayTasks"/>
<h1>Agent relays</h1>
<table>
  <tr><th>Name, host, description, active</th></tr>
  <c:forEach var="relay" items="${agentRelayList}">
  <tr><td><form method="post" action="${tasks}/saveAgentRelay">
    <input type="hidden" name="agentRelayId" value="${relay.id}">
    <input type="text" name="name" value="<c:out value='${relay.name}'/>">
    <c:out value="${relay.host}"/>
    <input type="text" name="description" value="<c:out value='${relay.description}'/>">
    <label><input type="checkbox" name="active" value="true" ${relay.active ? 'checked' : ''}> active</label>
    <input type="submit" value="Save">
    <a href="${tasks}/viewSecurity?agentRelayId=${relay.id}">Security</a>
  </form></td></tr>
  </c:forEach>
</table>
<c:if test="${empty agentRelayList}"><p>No agent relay has connected.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
