<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="auditTasks" value="${ctx}/tasks/admin/project/ProjectTasks"/>
<h1>Audit of project <c:out value="${project.name}"/></h1>
<form method="get" action="${auditTasks}/queryAudit">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="projectId" value="${project.id}">
  <p><label>User <select name="userId"><option value="">(all)</option><c:forEach var="u" items="${userList}"><option value="${u.id}" ${u.id == userId ? 'selected' : ''}><c:out value="${u.name}"/></option></c:forEach></select></label></p>
  <%@ include file="/WEB-INF/jsps/admin/project/auditFields.jspf" %>
</form>
<%@ include file="/WEB-INF/jsps/admin/project/auditRows.jspf" %>
<p><a href="${ctx}/tasks/admin/project/ProjectTasks/viewProject?projectId=${project.id}">Back to the project</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
