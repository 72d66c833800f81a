<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelectorFactory" %>
<% request.setAttribute("selectors", ScriptedWorkflowCaseSelectorFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/caseselector/WorkflowCaseSelectorTasks"/>
<h1>Event selectors</h1>
<table>
  <tr><th>Name</th><th>Event</th><th>Description</th><th></th></tr>
  <c:forEach var="s" items="${selectors}">
  <tr><td><a href="${tasks}/viewWorkflowCaseSelector?workflowCaseSelectorId=${s.id}"><c:out value="${s.name}"/></a></td><td><c:out value="${s.eventType.name}"/></td><td><c:out value="${s.description}"/></td>
      <td><a href="${tasks}/deleteWorkflowCaseSelector?workflowCaseSelectorId=${s.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newWorkflowCaseSelector">New event selector</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
