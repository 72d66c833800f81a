<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<% request.setAttribute("roles", SecurityConfiguration.getRoleFactory().getAllRoles()); %>
<h1>Roles</h1>
<ul><c:forEach var="r" items="${roles}"><li><a href="${ctx}/tasks/admin/security/RoleTasks/viewRole?roleId=${r.id}"><c:out value="${r.name}"/></a></li></c:forEach></ul>
<c:if test="${not empty role}">
<h2>Role <c:out value="${role.name}"/></h2>
<table>
  <tr><th>Resource type</th><th>Action</th><th>Resource role</th></tr>
  <c:forEach var="ra" items="${role.actions}">
  <tr><td><c:out value="${ra.action.resourceType.name}"/></td><td><c:out value="${ra.action.name}"/></td><td><c:out value="${ra.resourceRole.name}"/></td></tr>
  </c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
