<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.project.ProjectFactory" %>
<% request.setAttribute("projectFactory", ProjectFactory.getInstance()); %>
<h1>Projects made from <c:out value="${projectTemplate.name}"/></h1>
<ul><c:forEach var="p" items="${projectFactory.restoreAllForTemplate(projectTemplate)}">
  <li><a href="${ctx}/tasks/admin/project/ProjectTasks/viewProject?projectId=${p.id}"><c:out value="${p.name}"/></a></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
