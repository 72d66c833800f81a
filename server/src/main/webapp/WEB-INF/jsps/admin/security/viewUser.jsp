<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>User <c:out value="${user.name}"/></h1>
<table>
  <tr><th>Actual name</th><td><c:out value="${user.actualName}"/></td></tr>
  <tr><th>E-mail</th><td><c:out value="${user.emailAddress}"/></td></tr>
  <tr><th>Realm</th><td><c:out value="${user.authenticationRealm.name}"/></td></tr>
  <tr><th>Active</th><td>${!user.inactive}</td></tr>
</table>
<p><a href="${ctx}/tasks/admin/security/UserTasks/viewUserSettings?userId=${user.id}">Settings</a>
 | <a href="${ctx}/tasks/admin/security/SecurityUserAdminTasks/viewAddRemoveUserGroups?userId=${user.id}">Groups</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/viewUserRepoAliases?userId=${user.id}">Repository aliases</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/viewUserTeamInformation?userId=${user.id}">Teams</a></p>
<h2>Teams and roles</h2>
<table>
  <c:forEach var="t" items="${teamSpaceList}">
  <tr><td><a href="${ctx}${urlLookup[t]}"><c:out value="${t.name}"/></a></td>
      <td><c:forEach var="r" items="${teamToRoles[t]}" varStatus="s">${s.first ? '' : ', '}<a href="${ctx}${urlLookup[r]}"><c:out value="${r.name}"/></a></c:forEach></td></tr>
  </c:forEach>
</table>
<h2>Resources</h2>
<c:forEach var="e" items="${resourcesMap}">
<h3><c:out value="${e.key.name}"/></h3>
<ul><c:forEach var="res" items="${e.value}"><li><a href="${ctx}${urlLookup[res]}"><c:out value="${res.name}"/></a></li></c:forEach></ul>
</c:forEach>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
