<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.agentpool.AgentPoolFactory" %>
<% request.setAttribute("agentPools", AgentPoolFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/agentpool/AgentPoolTasks"/>
<h1>Agent pools</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Description</th><th>Kind</th><th></th></tr>
  <c:forEach var="pool" items="${agentPools}">
  <tr><td><a href="${tasks}/viewAgentPool?agentPoolId=${pool.id}"><c:out value="${pool.name}"/></a></td>
      <td><c:out value="${pool.description}"/></td><td>${pool.dynamic ? 'dynamic' : 'fixed'}</td>
      <td><a href="${tasks}/deleteAgentPool?agentPoolId=${pool.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newFixedAgentPool">New fixed pool</a> | <a href="${tasks}/newDynamicAgentPool">New dynamic pool</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
