<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Job <c:out value="${empty jobTrace.name ? jobTrace.id : jobTrace.name}"/></h1>
<table>
  <tr><th>Project</th><td><c:if test="${not empty jobTrace.project}"><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${jobTrace.project.id}"><c:out value="${jobTrace.project.name}"/></a></c:if></td></tr>
  <tr><th>Requested by</th><td><c:out value="${jobTrace.requesterType}"/> <c:out value="${jobTrace.requester.name}"/></td></tr>
  <tr><th>Status</th><td><c:out value="${jobTrace.status}"/></td></tr>
  <tr><th>Agent</th><td><c:out value="${jobTrace.agent.name}"/></td></tr>
  <tr><th>Started</th><td><fmt:formatDate value="${jobTrace.startDate}" type="both"/></td></tr>
  <tr><th>Ended</th><td><fmt:formatDate value="${jobTrace.endDate}" type="both"/></td></tr>
  <tr><th>Duration</th><td><c:out value="${jobTrace.duration}"/></td></tr>
</table>
<c:if test="${!jobTrace.done}"><form method="post" action="${ctx}/tasks/jobs/JobTasks/abortBuildRequest"><input type="hidden" name="job_trace_id" value="${jobTrace.id}"><input type="submit" value="Abort"></form></c:if>
<%@ include file="/WEB-INF/jsps/jobs/steps.jspf" %>
<p><a href="${ctx}/tasks/jobs/JobTasks/viewPlainJobTrace?job_trace_id=${jobTrace.id}">Refresh</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
