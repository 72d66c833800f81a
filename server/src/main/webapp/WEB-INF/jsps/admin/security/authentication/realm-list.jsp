<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks"/>
<h1>Authentication realms</h1>
<p><a href="${realmTasks}/viewTypes">New realm</a>
 | <a href="${realmTasks}/viewSecondaryList">Secondary realms</a>
 | <a href="${ctx}/tasks/admin/security/authorization/AuthorizationRealmTasks/viewList">Authorization realms</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/viewUsers">Users</a></p>
<h2>Active, in the order they are tried</h2>
<table>
  <c:forEach var="r" items="${keyActiveRealms}">
  <tr><td><a href="${realmTasks}/viewAuthenticationRealm?authenticationRealmId=${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td>
      <td><a href="${realmTasks}/moveRealmUp?authenticationRealmId=${r.id}">Up</a> <a href="${realmTasks}/moveRealmDown?authenticationRealmId=${r.id}">Down</a>
          <a href="${realmTasks}/deactivateAuthenticationRealm?authenticationRealmId=${r.id}">Deactivate</a></td></tr>
  </c:forEach>
</table>
<h2>Inactive</h2>
<table>
  <c:forEach var="r" items="${keyInactiveRealms}">
  <tr><td><a href="${realmTasks}/viewAuthenticationRealm?authenticationRealmId=${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td>
      <td><a href="${realmTasks}/activateAuthenticationRealm?authenticationRealmId=${r.id}">Activate</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
