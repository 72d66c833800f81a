<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Groups</h1>
<p><a href="${ctx}/tasks/admin/security/GroupTasks/viewGroup">New group</a></p>
<table>
  <tr><th>Name</th><th>Authorization realm</th><th></th></tr>
  <c:forEach var="g" items="${groupList}">
  <tr><td><a href="${ctx}/tasks/admin/security/GroupTasks/viewGroup?groupId=${g.id}"><c:out value="${g.name}"/></a></td>
      <td><c:out value="${g.authorizationRealm.name}"/></td>
      <td><a href="${ctx}/tasks/admin/security/GroupTasks/deleteGroup?groupId=${g.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
