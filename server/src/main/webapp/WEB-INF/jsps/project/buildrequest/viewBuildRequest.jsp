<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Build request <c:out value="${buildRequest.id}"/></h1>
<table>
  <tr><th>Process</th><td><a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${buildRequest.workflow.id}"><c:out value="${buildRequest.workflow.name}"/></a></td></tr>
  <tr><th>Status</th><td><c:out value="${buildRequest.status}"/></td></tr>
  <tr><th>Requested by</th><td><c:out value="${buildRequest.requesterName}"/></td></tr>
  <tr><th>Source</th><td><c:out value="${buildRequest.requestSource}"/></td></tr>
  <tr><th>Date</th><td><fmt:formatDate value="${buildRequest.date}" type="both"/></td></tr>
  <tr><th>Forced</th><td><c:out value="${buildRequest.forced}"/></td></tr>
  <tr><th>Build life</th><td><c:if test="${not empty buildRequest.buildLife}"><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildRequest.buildLife.id}"><c:out value="${buildRequest.buildLife.id}"/></a></c:if></td></tr>
</table>
<p><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${buildRequest.id}">Refresh</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
