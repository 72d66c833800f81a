<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.currentactivity.CurrentActivityFactory, com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilter" %>
<% request.setAttribute("activity", CurrentActivityFactory.getInstance().getCurrentActivitySummary((CurrentActivityFilter) request.getAttribute("currentFilter"))); %>
<h1>Current activity</h1>
<%@ include file="/WEB-INF/jsps/currentActivity/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/currentactivity/CurrentActivityTasks/viewCurrentActivity">
  <c:if test="${not empty currentFilter.id}"><input type="hidden" name="filterId" value="${currentFilter.id}"></c:if>
  <label>Group by <select name="groupBy"><option value="">Process run</option>
    <c:forEach var="g" items="Context,Project,Stamp"><option ${currentFilter.groupBy.name == g ? 'selected' : ''}>${g}</option></c:forEach></select></label>
  <label>Filters, one a line: Context, Project, Process, Status, Stamp or Priority, ":" and the value
  <textarea name="filterBy" rows="3"><c:forEach var="fc" items="${currentFilter.filterCriteria}"><c:out value="${fc.filterBy.name}:${fc.filterValue}"/>
</c:forEach></textarea></label>
  <input type="submit" value="Show">
  <label>Name <input type="text" name="filterName" value="<c:out value='${currentFilter.name}'/>"></label>
  <button type="submit" formmethod="post" formaction="${ctx}/tasks/currentactivity/CurrentActivityTasks/saveActivityFilter">Save filter</button>
</form>
<c:if test="${not empty savedFilters}"><p>Saved filters:
<c:forEach var="f" items="${savedFilters}"><a href="${ctx}/tasks/currentactivity/CurrentActivityTasks/viewCurrentActivity?filterId=${f.id}"><c:out value="${f.name}"/></a>
  (<a href="${ctx}/tasks/currentactivity/CurrentActivityTasks/deleteActivityFilter?filterId=${f.id}">delete</a>) </c:forEach></p></c:if>
<form method="post" action="${ctx}/tasks/currentactivity/CurrentActivityTasks/abortWorkflow">
<table>
  <tr><th></th><th>Group</th><th>Project</th><th>Process</th><th>Request</th><th>Build life</th><th>Stamp</th><th>Status</th><th>Priority</th><th>Started</th><th>Duration</th></tr>
  <c:forEach var="a" items="${activity}">
  <tr>
    <td><input type="checkbox" name="workflow_case_id" value="${a.caseId}"></td>
    <td><c:out value="${currentFilter.groupBy.name == 'Project' ? a.projectName : (currentFilter.groupBy.name == 'Stamp' ? a.latestStampValue : (currentFilter.groupBy.name == 'Context' ? a.requestContextId : a.caseId))}"/></td>
    <td><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${a.projectId}"><c:out value="${a.projectName}"/></a></td>
    <td><a href="${ctx}/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=${a.caseId}"><c:out value="${a.workflowName}"/></a></td>
    <td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${a.requestId}"><c:out value="${a.requestId}"/></a> <c:out value="${a.requestSource}"/> <c:out value="${a.requestStatus.name}"/></td>
    <td><c:if test="${not empty a.buildLifeId}"><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${a.buildLifeId}"><c:out value="${a.buildLifeId}"/></a></c:if></td>
    <td><c:out value="${a.latestStampValue}"/></td>
    <td><c:out value="${a.status.name}"/></td>
    <td><c:out value="${a.priority.name}"/></td>
    <td><fmt:formatDate value="${a.startDate}" type="both"/></td>
    <td><c:out value="${a.durationSinceStart}"/></td>
  </tr>
  </c:forEach>
</table>
<c:if test="${empty activity}"><p>Nothing is running.</p></c:if>
<p>Selected: <input type="submit" value="Abort">
  <button type="submit" formaction="${ctx}/tasks/currentactivity/CurrentActivityTasks/suspendWorkflow">Suspend</button>
  <button type="submit" formaction="${ctx}/tasks/currentactivity/CurrentActivityTasks/resumeWorkflow">Resume</button>
  <button type="submit" formaction="${ctx}/tasks/currentactivity/CurrentActivityTasks/prioritizeWorkflow">Prioritize</button></p>
</form>
<form method="post" action="${ctx}/tasks/currentactivity/CurrentActivityTasks/abortAllWorkflows"><input type="submit" value="Abort all"></form>
<h2>Delayed builds</h2>
<table>
  <tr><th>Request</th><th>Process</th><th>Requested by</th><th>Delayed until</th><th></th></tr>
  <c:forEach var="r" items="${delayedBuilds}">
  <tr><td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${r.id}"><c:out value="${r.id}"/></a></td>
      <td><c:out value="${r.project.name} - ${r.workflow.name}"/></td><td><c:out value="${r.requesterName}"/></td>
      <td><fmt:formatDate value="${r.delayUntilDate}" type="both"/></td>
      <td><form method="post" action="${ctx}/tasks/currentactivity/CurrentActivityTasks/abortBuildRequest"><input type="hidden" name="buildRequestId" value="${r.id}"><input type="submit" value="Abort"></form></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
