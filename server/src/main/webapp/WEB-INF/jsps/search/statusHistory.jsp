<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Statuses</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewStatusHistory">
  <p><%@ include file="/WEB-INF/jsps/search/searchFields.jspf" %></p>
  <p><label>Status <select name="statusId"><option value="">(any)</option><c:forEach var="s" items="${dash_key_statuses}"><option value="${s.id}" ${param.statusId == s.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label></p>
  <%@ include file="/WEB-INF/jsps/search/pages.jspf" %>
</form>
<c:if test="${not empty dash_key_status_summaries}">
<form method="post" action="${ctx}/tasks/search/SearchTasks/deleteBuildLifeFromStatusTab">
  <input type="hidden" name="statusId" value="<c:out value='${param.statusId}'/>"><input type="hidden" name="page" value="<c:out value='${param.page}'/>">
  <input type="hidden" name="resultsPerPage" value="${resultsPerPage}"><input type="hidden" name="search" value="Search">
  <c:forEach var="id" items="${paramValues.projectId}"><input type="hidden" name="projectId" value="<c:out value='${id}'/>"></c:forEach>
<table>
  <tr><th></th><th>Build life</th><th>Project</th><th>Process</th><th>Stamp</th><th>Status</th><th>Assigned</th><th>Active</th></tr>
  <c:forEach var="s" items="${dash_key_status_summaries}">
  <tr><td><input type="checkbox" name="buildLifeId" value="${s.buildLifeId}"></td>
      <td><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${s.buildLifeId}"><c:out value="${s.buildLifeId}"/></a></td>
      <td><c:out value="${s.projectName}"/></td><td><c:out value="${s.workflowName}"/></td><td><c:out value="${s.latestStamp}"/></td>
      <td><c:out value="${s.statusName}"/></td><td><fmt:formatDate value="${s.dateAssigned}" type="both"/></td><td><c:out value="${s.buildLifeActive}"/></td></tr>
  </c:forEach>
</table>
<p>Selected: <input type="submit" name="Deactivate" value="Deactivate"> <input type="submit" name="Delete" value="Delete"></p>
</form>
</c:if>
<c:if test="${not empty param.search && empty dash_key_status_summaries}"><p>No statuses found.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
