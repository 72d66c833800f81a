<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Build requests</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewBuildRequests">
  <p><%@ include file="/WEB-INF/jsps/search/searchFields.jspf" %></p>
  <p><label>Status <select name="statusName"><option value="">(any)</option><c:forEach var="s" items="${dash_key_statuses}"><option ${param.statusName == s.name ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label></p>
  <%@ include file="/WEB-INF/jsps/search/pages.jspf" %>
</form>
<c:if test="${not empty dash_key_BLR_summaries}">
<form method="post" action="${ctx}/tasks/search/SearchTasks/deleteBuildRequests">
  <input type="hidden" name="statusName" value="<c:out value='${param.statusName}'/>"><input type="hidden" name="page" value="<c:out value='${param.page}'/>">
  <input type="hidden" name="resultsPerPage" value="${resultsPerPage}"><input type="hidden" name="auto-complete-projectSearch" value="<c:out value='${searchtext}'/>">
  <c:forEach var="id" items="${paramValues.projectId}" end="0"><input type="hidden" name="projectId" value="<c:out value='${id}'/>"></c:forEach>
<table>
  <tr><th></th><th>Request</th><th>Project</th><th>Process</th><th>Status</th><th>Date</th><th>Delayed until</th><th>Build life</th><th></th></tr>
  <c:forEach var="r" items="${dash_key_BLR_summaries}">
  <tr><td><input type="checkbox" name="buildRequestId" value="${r.requestId}"></td>
      <td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${r.requestId}"><c:out value="${r.requestId}"/></a></td>
      <td><c:out value="${r.projectName}"/></td><td><c:out value="${r.workflowName}"/></td><td><c:out value="${r.status.name}"/></td>
      <td><fmt:formatDate value="${r.date}" type="both"/></td><td><fmt:formatDate value="${r.delayUntilDate}" type="both"/></td>
      <td><c:if test="${not empty r.buildLifeId}"><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${r.buildLifeId}"><c:out value="${r.buildLifeId}"/></a></c:if></td>
      <td><a href="${ctx}/tasks/search/SearchTasks/abortBuildRequest?buildRequestId=${r.requestId}&amp;projectId=<c:out value='${paramValues.projectId[0]}'/>&amp;statusName=<c:out value='${param.statusName}'/>&amp;page=<c:out value='${param.page}'/>&amp;resultsPerPage=${resultsPerPage}">Abort</a></td></tr>
  </c:forEach>
</table>
<p>Selected: <input type="submit" value="Delete"></p>
</form>
</c:if>
<c:if test="${not empty param.search && empty dash_key_BLR_summaries}"><p>No build requests found.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
