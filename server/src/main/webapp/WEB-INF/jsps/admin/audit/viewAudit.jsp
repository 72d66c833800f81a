<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/audit/AuditTasks"/>
<h1>Audit</h1>
<form method="get" action="${tasks}/queryAudit">
  <label>User <select name="userId"><option value="">(all)</option>
    <c:forEach var="u" items="${userList}"><option value="${u.id}" ${u.id == userId ? 'selected' : ''}><c:out value="${u.name}"/></option></c:forEach>
  </select></label>
  <label>Object type <input type="text" name="configObjectType" value="<c:out value='${configObjectType}'/>"></label>
  <label>From (yyyy-MM-dd) <input type="text" name="startTime" value="<c:out value='${startTime}'/>"></label>
  <label>Before <input type="text" name="endTime" value="<c:out value='${endTime}'/>"></label>
  <input type="submit" value="Search">
  <input type="submit" value="Export CSV" formaction="${tasks}/exportCSV">
</form>
<c:if test="${not empty queryResults}">
<c:url var="pageUrl" value="/tasks/admin/audit/AuditTasks/queryAudit"><c:param name="userId" value="${userId}"/><c:param name="configObjectType" value="${configObjectType}"/><c:param name="startTime" value="${startTime}"/><c:param name="endTime" value="${endTime}"/></c:url>
<p>Page ${queryResults.getPage()} of ${queryResults.getTotalPages()} (${queryResults.getTotalSize()} records)
  <c:if test="${queryResults.getPage() > 1}"><a href="${pageUrl}&amp;page=${queryResults.getPage() - 2}">Previous</a></c:if>
  <c:if test="${queryResults.getPage() < queryResults.getTotalPages()}"><a href="${pageUrl}&amp;page=${queryResults.getPage()}">Next</a></c:if></p>
<table>
  <tr><th>Date</th><th>User</th><th>Action</th><th>Type</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="r" items="${queryResults}">
  <tr><td><c:out value="${r.dateTime}"/></td><td><c:out value="${r.userName}"/></td><td><c:out value="${r.action}"/></td>
      <td><c:out value="${r.objectType}"/></td><td><c:out value="${r.objectName}"/></td>
      <td><c:out value="${r.description}"/><c:if test="${r.edit}"> <c:out value="${r.oldValue}"/> &gt;&gt;&gt; <c:out value="${r.newValue}"/></c:if></td></tr>
  </c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
