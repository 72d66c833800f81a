<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration, com.torrotix.security.SecurityResource" %>
<% request.setAttribute("mappings", SecurityConfiguration.getResourceFactory().getTeamMappingsForResource((SecurityResource) request.getAttribute("resource"))); %>
<h1>Resource <c:out value="${resource.name}"/></h1>
<p>Type <c:out value="${resource.resourceType.name}"/>; actions:
<c:forEach var="a" items="${resource.resourceType.actions}" varStatus="s">${s.first ? '' : ', '}<c:out value="${a.name}"/></c:forEach></p>
<table>
  <tr><th>Team</th><th>Resource role</th></tr>
  <c:forEach var="m" items="${mappings}">
  <tr><td><a href="${ctx}/tasks/admin/security/TeamTasks/viewTeam?teamSpaceId=${m.teamSpace.id}"><c:out value="${m.teamSpace.name}"/></a></td><td><c:out value="${m.resourceRole.name}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
