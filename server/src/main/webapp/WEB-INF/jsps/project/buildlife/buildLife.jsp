<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.buildlife.BuildLife, com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory" %>
<%
    BuildLife buildLife = (BuildLife) request.getAttribute("buildLife");
    if (buildLife != null) {
        request.setAttribute("workflowCases", WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife));
    }
%>
<h1>Build life <c:out value="${buildLife.id}"/></h1>
<c:if test="${not empty errorMsg}"><p class="error"><c:out value="${errorMsg}"/></p></c:if>
<table>
  <tr><th>Project</th><td><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${buildLife.project.id}"><c:out value="${buildLife.project.name}"/></a></td></tr>
  <tr><th>Process</th><td><c:out value="${buildLife.profile.name}"/></td></tr>
  <tr><th>Stamp</th><td><c:out value="${buildLife.latestStampValue}"/></td></tr>
  <tr><th>Status</th><td><c:out value="${buildLife.latestStatusName}"/></td></tr>
  <tr><th>Started</th><td><fmt:formatDate value="${buildLife.startDate}" type="both"/></td></tr>
  <tr><th>Request</th><td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${buildLife.originatingRequest.id}"><c:out value="${buildLife.originatingRequest.id}"/></a></td></tr>
</table>
<h2>Process runs</h2>
<table>
  <tr><th>Process</th><th>Status</th><th>Started</th><th>Ended</th></tr>
  <c:forEach var="wc" items="${workflowCases}">
  <tr><td><c:out value="${wc.name}"/></td><td><c:out value="${wc.status}"/></td>
      <td><fmt:formatDate value="${wc.startDate}" type="both"/></td><td><fmt:formatDate value="${wc.endDate}" type="both"/></td></tr>
  <c:forEach var="job" items="${wc.jobTraceArray}">
  <tr><td>&nbsp;&nbsp;job <a href="${ctx}/tasks/jobs/JobTasks/viewJobTrace?job_trace_id=${job.id}"><c:out value="${job.name}"/></a></td><td><c:out value="${job.status}"/></td>
      <td><fmt:formatDate value="${job.startDate}" type="both"/></td><td><fmt:formatDate value="${job.endDate}" type="both"/></td></tr>
  </c:forEach>
  </c:forEach>
</table>
<h2>Stamps</h2>
<ul><c:forEach var="st" items="${buildLife.stampArray}"><li><c:out value="${st.stampValue}"/></li></c:forEach></ul>
<h2>Labels</h2>
<ul><c:forEach var="lb" items="${buildLife.labelArray}"><li><c:out value="${lb.label.name}"/> <fmt:formatDate value="${lb.assignedDate}" type="both"/></li></c:forEach></ul>
<h2>Statuses</h2>
<ul><c:forEach var="st" items="${buildLife.statusArray}"><li><c:out value="${st.status.name}"/> <fmt:formatDate value="${st.dateAssigned}" type="both"/></li></c:forEach></ul>
<c:set var="blTasks" value="${ctx}/tasks/project/BuildLifeTasks"/>
<p><a href="${blTasks}/viewArtifactList?buildLifeId=${buildLife.id}">Artifacts</a>
 | <a href="${blTasks}/viewRunWorkflow?buildLifeId=${buildLife.id}">Run a secondary process</a>
 | <a href="${blTasks}/viewAssignLabel?buildLifeId=${buildLife.id}">Assign a label</a></p>
<p><c:if test="${buildLife.active}"><a href="${blTasks}/inactivateBuildLife?buildLifeId=${buildLife.id}">Inactivate</a> | </c:if>
 <c:choose><c:when test="${buildLife.archived}"><a href="${blTasks}/unarchiveBuildLife?buildLifeId=${buildLife.id}">Unarchive</a></c:when>
 <c:otherwise><a href="${blTasks}/archiveBuildLife?buildLifeId=${buildLife.id}">Archive</a></c:otherwise></c:choose>
 | <a href="${blTasks}/deleteBuildLife?buildLifeId=${buildLife.id}" onclick="return confirm('Delete build life ${buildLife.id}?')">Delete</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
