<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="auditTasks" value="${ctx}/tasks/admin/security/TeamTasks"/>
<h1>Team audit</h1>
<form method="get" action="${auditTasks}/queryAudit">
  <p><label>Team <select name="teamSpaceId"><c:forEach var="t" items="${teamSpaceList}"><option value="${t.id}" ${t.id == teamSpace.id ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select></label>
     <input type="submit" formaction="${auditTasks}/viewAudit" value="Choose"></p>
  <c:if test="${showFields}">
  <p><label>User <select name="userId"><option value="">(all)</option><c:forEach var="u" items="${userList}"><option value="${u.id}" ${u.id == userId ? 'selected' : ''}><c:out value="${u.name}"/></option></c:forEach></select></label></p>
  <p><label>Object type <input type="text" name="configObjectType" value="<c:out value='${configObjectType}'/>"></label></p>
  <%@ include file="/WEB-INF/jsps/admin/project/auditFields.jspf" %>
  </c:if>
</form>
<%@ include file="/WEB-INF/jsps/admin/project/auditRows.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
