<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration, com.torrotix.ubuild.domain.security.UBuildUser" %>
<% request.setAttribute("teams", SecurityConfiguration.getTeamFactory().getAllTeamsForUser(((UBuildUser) request.getAttribute("user")).getSecurityUser())); %>
<h1>Teams of <c:out value="${user.name}"/></h1>
<table>
  <tr><th>Team</th><th>Roles</th></tr>
  <c:forEach var="t" items="${teams}">
  <tr><td><a href="${ctx}/tasks/admin/security/TeamTasks/viewTeam?teamSpaceId=${t.id}"><c:out value="${t.name}"/></a></td>
      <td><c:forEach var="r" items="${t.getRolesForUser(user.securityUser)}" varStatus="s">${s.first ? '' : ', '}<c:out value="${r.name}"/></c:forEach></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/tasks/admin/security/UserTasks/viewUser?userId=${user.id}">Back to the user</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
