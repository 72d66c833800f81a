<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Other jobs</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewMiscJobs">
  <p><%@ include file="/WEB-INF/jsps/search/searchFields.jspf" %></p>
  <%@ include file="/WEB-INF/jsps/search/pages.jspf" %>
</form>
<c:if test="${not empty dash_key_misc_jobs}">
<form method="post" action="${ctx}/tasks/search/SearchTasks/deleteMiscJobs">
  <input type="hidden" name="page" value="<c:out value='${param.page}'/>"><input type="hidden" name="resultsPerPage" value="${resultsPerPage}">
  <input type="hidden" name="auto-complete-projectSearch" value="<c:out value='${searchtext}'/>">
  <c:forEach var="id" items="${paramValues.projectId}" end="0"><input type="hidden" name="projectId" value="<c:out value='${id}'/>"></c:forEach>
<table>
  <tr><th></th><th>Job</th><th>Project</th><th>Requested by</th><th>Status</th><th>Started</th><th>Ended</th></tr>
  <c:forEach var="j" items="${dash_key_misc_jobs}">
  <tr><td><input type="checkbox" name="job_trace_id" value="${j.id}"></td>
      <td><a href="${ctx}/tasks/jobs/JobTasks/viewPlainJobTrace?job_trace_id=${j.id}"><c:out value="${empty j.name ? j.id : j.name}"/></a></td>
      <td><c:out value="${j.project.name}"/></td><td><c:out value="${j.requesterType}"/></td><td><c:out value="${j.status}"/></td>
      <td><fmt:formatDate value="${j.startDate}" type="both"/></td><td><fmt:formatDate value="${j.endDate}" type="both"/></td></tr>
  </c:forEach>
</table>
<p>Selected: <input type="submit" value="Delete"></p>
</form>
</c:if>
<c:if test="${not empty param.search && empty dash_key_misc_jobs}"><p>No jobs found.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
