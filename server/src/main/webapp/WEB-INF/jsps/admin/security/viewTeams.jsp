<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<%
    request.setAttribute("teams", SecurityConfiguration.getTeamFactory().getAllTeams());
    request.setAttribute("userFactory", SecurityConfiguration.getUserFactory());
    request.setAttribute("groupFactory", SecurityConfiguration.getGroupFactory());
%>
<c:set var="teamTasks" value="${ctx}/tasks/admin/security/TeamTasks"/>
<h1>Teams</h1>
<p><a href="${teamTasks}/newTeam">New team</a></p>
<ul><c:forEach var="t" items="${teams}"><li><a href="${teamTasks}/viewTeam?teamSpaceId=${t.id}"><c:out value="${t.name}"/></a></li></c:forEach></ul>
<c:if test="${not empty teamSpace}">
<c:set var="q" value="teamSpaceId=${teamSpace.id}"/>
<h2>Team <c:out value="${teamSpace.name}"/></h2>
<p><c:out value="${teamSpace.description}"/></p>
<p><a href="${teamTasks}/editTeam?${q}">Rename or delete</a>
 | <a href="${teamTasks}/addUserToRole?${q}">Add users or groups</a>
 | <a href="${teamTasks}/addResource?${q}">Add resources</a>
 | <a href="${teamTasks}/viewAudit?${q}">Audit</a></p>
<h3>Users</h3>
<table>
  <c:forEach var="u" items="${userFactory.getAllUsersInTeam(teamSpace)}">
  <tr><td><c:out value="${u.name}"/></td>
      <td><c:forEach var="r" items="${teamSpace.getRolesForUser(u)}"><c:out value="${r.name}"/>
        (<a href="${teamTasks}/removeUserFromRole?${q}&amp;roleId=${r.id}&amp;userId=${u.id}" onclick="fetch(this.href).then(() => location.reload()); return false">remove</a>) </c:forEach></td></tr>
  </c:forEach>
</table>
<h3>Groups</h3>
<ul><c:forEach var="g" items="${groupFactory.getGroupsInAnyRoleForTeam(teamSpace)}"><li><c:out value="${g.name}"/></li></c:forEach></ul>
<h3>Resources</h3>
<table>
  <c:forEach var="type" items="${teamSpace.resourceTypes}">
  <c:forEach var="rft" items="${teamSpace.getResourcesForResourceType(type)}">
  <tr><td><c:out value="${type.name}"/></td><td><c:out value="${rft.resource.name}"/></td><td><c:out value="${rft.resourceRole.name}"/></td>
      <td><a href="${teamTasks}/removeResource?${q}&amp;resourceId=${rft.resource.id}&amp;resourceRoleId=${rft.resourceRole.id}" onclick="fetch(this.href).then(() => location.reload()); return false">Remove</a></td></tr>
  </c:forEach>
  </c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
