<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Build lives</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewBuildLifeHistory">
  <p><%@ include file="/WEB-INF/jsps/search/searchFields.jspf" %></p>
  <p><label>Process <select name="workflowId"><option value="">(any)</option><c:forEach var="w" items="${dash_key_workflows}"><option value="${w.id}" ${param.workflowId == w.id ? 'selected' : ''}><c:out value="${w.project.name} - ${w.name}"/></option></c:forEach></select></label>
     <label>Stamp <input type="text" name="stamp" value="<c:out value='${param.stamp}'/>"></label>
     <label>Build life id <input type="text" name="buildLifeId" size="6" value="<c:out value='${param.buildLifeId}'/>"></label></p>
  <%@ include file="/WEB-INF/jsps/search/pages.jspf" %>
</form>
<c:if test="${not empty dash_key_build_life_summaries}">
<form method="post" action="${ctx}/tasks/search/SearchTasks/deleteBuildLifeFromBuildLifeTab">
  <input type="hidden" name="auto-complete" value="<c:out value='${searchtext}'/>"><input type="hidden" name="stamp" value="<c:out value='${param.stamp}'/>">
  <input type="hidden" name="workflowId" value="<c:out value='${param.workflowId}'/>"><input type="hidden" name="page" value="<c:out value='${param.page}'/>"><input type="hidden" name="resultsPerPage" value="${resultsPerPage}">
  <c:forEach var="id" items="${paramValues.projectId}"><input type="hidden" name="projectId" value="<c:out value='${id}'/>"></c:forEach>
<table>
  <tr><th></th><th>Build life</th><th>Project</th><th>Process</th><th>Stamp</th><th>Status</th><th>Date</th><th>Active</th></tr>
  <c:forEach var="b" items="${dash_key_build_life_summaries}">
  <tr><td><input type="checkbox" name="buildLifeId" value="${b.buildLifeId}"></td>
      <td><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${b.buildLifeId}"><c:out value="${b.buildLifeId}"/></a></td>
      <td><c:out value="${b.projectName}"/></td><td><c:out value="${b.workflowName}"/></td><td><c:out value="${b.latestStamp}"/></td>
      <td><c:out value="${b.latestStatusName}"/></td><td><fmt:formatDate value="${b.date}" type="both"/></td><td><c:out value="${!b.inactive}"/></td></tr>
  </c:forEach>
</table>
<p>Selected: <input type="submit" name="Deactivate" value="Deactivate"> <input type="submit" name="Delete" value="Delete"></p>
</form>
</c:if>
<c:if test="${not empty param.search && empty dash_key_build_life_summaries}"><p>No build lives found.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
