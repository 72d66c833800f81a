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
<h2>Sources</h2>
<ul><c:forEach var="sc" items="${workflow.buildProfile.sourceConfigs}"><li><a href="${ctx}/tasks/admin/project/source/SourceConfigTasks/viewSourceConfig?sourceConfigId=${sc.id}"><c:out value="${sc.name}"/></a></li></c:forEach></ul>
<p><a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/editWorkflow?cid=${cid}&amp;workflowId=${workflow.id}">Edit</a>
 | <a href="${ctx}/tasks/admin/project/source/SourceConfigTasks/newTemplatedSourceConfig?workflowId=${workflow.id}">Add source</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewTriggers?workflowId=${workflow.id}">Triggers</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewDependencies?workflowId=${workflow.id}">Dependencies</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/newBuildConfiguration?workflowId=${workflow.id}">Add build configuration</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/newProperty?workflowId=${workflow.id}">Add property</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/duplicateWorkflow?workflowId=${workflow.id}">Copy</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewSecurity?workflowId=${workflow.id}">Security</a>
 | <a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${workflow.id}">Dashboard</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
