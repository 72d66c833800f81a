<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Job <c:out value="${jobTrace.name}"/> of build life <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${jobTrace.buildLife.id}"><c:out value="${jobTrace.buildLife.id}"/></a></h1>
<table>
  <tr><th>Project</th><td><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${jobTrace.project.id}"><c:out value="${jobTrace.project.name}"/></a></td></tr>
  <tr><th>Stamp</th><td><c:out value="${jobTrace.buildLife.latestStampValue}"/></td></tr>
  <tr><th>Status</th><td><c:out value="${jobTrace.status}"/></td></tr>
  <tr><th>Agent</th><td><c:out value="${jobTrace.agent.name}"/></td></tr>
  <tr><th>Started</th><td><fmt:formatDate value="${jobTrace.startDate}" type="both"/></td></tr>
  <tr><th>Ended</th><td><fmt:formatDate value="${jobTrace.endDate}" type="both"/></td></tr>
  <tr><th>Duration</th><td><c:out value="${jobTrace.duration}"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsps/jobs/steps.jspf" %>
<p><a href="${ctx}/tasks/jobs/JobTasks/viewBuildSummary?job_trace_id=${jobTrace.id}">Refresh</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
