<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Process runs</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewBuildLifeActivityHistory">
  <p><%@ include file="/WEB-INF/jsps/search/searchFields.jspf" %></p>
  <p><label>Status <select name="status"><option value="">(any)</option><c:forEach var="s" items="${dash_key_statuses}"><option value="${s}" ${param.status == s ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label></p>
  <%@ include file="/WEB-INF/jsps/search/pages.jspf" %>
</form>
<c:if test="${not empty dash_key_build_life_workflow_summaries}">
<form method="post" action="${ctx}/tasks/search/SearchTasks/deleteBuildLifeFromProcessTab">
  <input type="hidden" name="status" value="<c:out value='${param.status}'/>"><input type="hidden" name="page" value="<c:out value='${param.page}'/>">
  <input type="hidden" name="resultsPerPage" value="${resultsPerPage}"><input type="hidden" name="search" value="Search">
  <c:forEach var="id" items="${paramValues.projectId}"><input type="hidden" name="projectId" value="<c:out value='${id}'/>"></c:forEach>
<table>
  <tr><th></th><th>Run</th><th>Project</th><th>Process</th><th>Build life</th><th>Stamp</th><th>Status</th><th>By</th><th>Started</th><th>Duration</th></tr>
  <c:forEach var="w" items="${dash_key_build_life_workflow_summaries}">
  <tr><td><input type="checkbox" name="workflow_case_id" value="${w.caseId}"></td>
      <td><a href="${ctx}/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=${w.caseId}"><c:out value="${w.caseId}"/></a></td>
      <td><c:out value="${w.projectName}"/></td><td><c:out value="${w.workflowName}"/></td>
      <td><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${w.buildLifeId}"><c:out value="${w.buildLifeId}"/></a></td>
      <td><c:out value="${w.latestStamp}"/></td><td><c:out value="${w.status.name}"/></td><td><c:out value="${w.userName}"/></td>
      <td><fmt:formatDate value="${w.startDate}" type="both"/></td><td><c:out value="${w.duration}"/></td></tr>
  </c:forEach>
</table>
<p>Selected: <input type="submit" name="Deactivate" value="Deactivate"> <input type="submit" name="Delete" value="Delete"></p>
</form>
</c:if>
<c:if test="${not empty param.search && empty dash_key_build_life_workflow_summaries}"><p>No process runs found.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
