<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.security.UBuildUserFactory" %>
<% request.setAttribute("users", UBuildUserFactory.getInstance().restoreAll()); %>
<h1>Users</h1>
<p><a href="${ctx}/tasks/admin/security/UserTasks/newUser?cid=${cid}">New user</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/importUser">Import users</a>
 | <a href="${ctx}/tasks/admin/security/GroupTasks/viewGroups">Groups</a>
 | <a href="${ctx}/tasks/admin/security/RoleTasks/viewRoles">Roles</a>
 | <a href="${ctx}/tasks/admin/security/AuthTokenTasks/viewAuthTokens">Tokens</a></p>
<table>
  <tr><th>Name</th><th>Actual name</th><th>Realm</th><th>Active</th></tr>
  <c:forEach var="u" items="${users}">
  <tr><td><a href="${ctx}/tasks/admin/security/UserTasks/viewUser?userId=${u.id}"><c:out value="${u.name}"/></a></td>
      <td><c:out value="${u.actualName}"/></td><td><c:out value="${u.authenticationRealm.name}"/></td><td>${!u.inactive}</td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
