<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<% request.setAttribute("realms", SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms()); %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks"/>
<h1>Secondary authentication</h1>
<p><a href="${realmTasks}/viewSecondaryTypes">New realm</a> | <a href="${realmTasks}/viewList">Authentication realms</a></p>
<table>
  <c:forEach var="r" items="${realms}">
  <tr><td><a href="${realmTasks}/editSecondaryAuthenticationRealm?authenticationRealmId=${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td>
      <td><a href="${realmTasks}/${r.enabled ? 'deactivate' : 'activate'}SecondaryAuthenticationRealm?authenticationRealmId=${r.id}">${r.enabled ? 'Deactivate' : 'Activate'}</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
