<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authorization/AuthorizationRealmTasks"/>
<h1>Authorization realms</h1>
<p><a href="${realmTasks}/viewTypes">New realm</a> | <a href="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks/viewList">Authentication realms</a></p>
<table>
  <c:forEach var="r" items="${keyActiveRealms}">
  <tr><td><a href="${realmTasks}/viewAuthorizationRealm?authorizationRealmId=${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
