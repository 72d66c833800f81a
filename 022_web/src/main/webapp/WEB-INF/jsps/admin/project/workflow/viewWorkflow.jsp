<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Process <c:out value="${workflow.name}"/></h1>
<table>
  <tr><th>Project</th><td><a href="${ctx}/tasks/admin/project/ProjectTasks/viewProject?projectId=${workflow.project.id}"><c:out value="${workflow.project.name}"/></a></td></tr>
  <tr><th>Description</th><td><c:out value="${workflow.description}"/></td></tr>
  <tr><th>Template</th><td><c:out value="${workflow.template.name}"/></td></tr>
  <tr><th>Kind</th><td><c:out value="${workflow.originating ? 'build process' : 'secondary process'}"/></td></tr>
  <tr><th>Active</th><td><c:out value="${workflow.active}"/></td></tr>
  <tr><th>Notification scheme</th><td><c:out value="${workflow.notificationScheme.name}"/></td></tr>
</table>
<h2>Properties</h2>
<table><c:forEach var="p" items="${workflow.propertyList}"><tr><th><c:out value="${p.name}"/></th><td><c:out value="${p.secure ? '****' : p.value}"/></td></tr></c:forEach></table>
<p><a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/editWorkflow?cid=${cid}&amp;workflowId=${workflow.id}">Edit</a>
 | <a href="${ctx}/tasks/admin/project/source/SourceConfigTasks/viewSourceConfig?workflowId=${workflow.id}">Source</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewTriggers?workflowId=${workflow.id}">Triggers</a>
 | <a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${workflow.id}">Dashboard</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
