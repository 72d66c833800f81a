<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<%
    request.setAttribute("types", SecurityConfiguration.getResourceTypeFactory().getAllResourceTypes());
    request.setAttribute("roleFactory", SecurityConfiguration.getResourceRoleFactory());
%>
<h1>Resource types</h1>
<table>
  <tr><th>Type</th><th>Actions</th><th>Resource roles</th></tr>
  <c:forEach var="t" items="${types}">
  <tr><td><c:out value="${t.name}"/></td>
      <td><c:forEach var="a" items="${t.actions}" varStatus="s">${s.first ? '' : ', '}<c:out value="${a.name}"/></c:forEach></td>
      <td><c:forEach var="rr" items="${roleFactory.getAllResourceRolesForResourceType(t)}" varStatus="s">${s.first ? '' : ', '}<c:out value="${rr.name}"/></c:forEach></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
