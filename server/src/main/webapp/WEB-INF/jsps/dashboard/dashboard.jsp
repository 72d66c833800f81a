<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Projects</h1>
<p><a href="${ctx}/tasks/admin/project/ProjectTasks/newProject">Create project</a>
 | <a href="${ctx}/tasks/dashboard/DashboardTasks/viewInactiveProjects">Inactive projects</a></p>
<table>
  <tr><th>Project</th><th>Description</th><th>Processes</th><th>Actions</th></tr>
  <c:forEach var="project" items="${projects}">
  <tr>
    <td><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${project.id}"><c:out value="${project.name}"/></a></td>
    <td><c:out value="${project.description}"/></td>
    <td><c:forEach var="wf" items="${project.workflowArray}" varStatus="s"><c:if test="${!s.first}">, </c:if><a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${wf.id}"><c:out value="${wf.name}"/></a></c:forEach></td>
    <td><c:choose><c:when test="${project.active}"><a href="${ctx}/tasks/admin/project/ProjectTasks/markProjectInactive?projectId=${project.id}">Deactivate</a></c:when>
      <c:otherwise><a href="${ctx}/tasks/admin/project/ProjectTasks/markProjectActive?projectId=${project.id}">Activate</a></c:otherwise></c:choose>
      | <a href="${ctx}/tasks/admin/project/ProjectTasks/deleteProject?projectId=${project.id}" onclick="return confirm('Delete this project?')">Delete</a></td>
  </tr>
  </c:forEach>
</table>
<c:if test="${empty projects}"><p>No projects yet.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
