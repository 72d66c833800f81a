<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="wtTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<c:set var="q" value="workflowTemplateId=${workflowTemplate.id}"/>
<h1>Process template <c:out value="${workflowTemplate.name}"/></h1>
<table>
  <tr><th>Description</th><td><c:out value="${workflowTemplate.description}"/></td></tr>
  <tr><th>Kind</th><td>${workflowTemplate.originating ? 'build process' : 'secondary process'}</td></tr>
  <tr><th>Active</th><td>${workflowTemplate.active}</td></tr>
</table>
<p><a href="${wtTasks}/editWorkflowTemplate?${q}">Edit</a>
 | <a href="${ctx}/tasks/admin/library/workflow/WorkflowDefinitionTasks/viewWorkflowDefinition?${q}">Workflow definition</a>
 | <a href="${wtTasks}/viewPropertyList?${q}">Properties</a>
 | <a href="${wtTasks}/viewArtifactConfigs?${q}">Artifacts</a>
 | <a href="${wtTasks}/usageWorkflowTemplate?${q}">Usage</a>
 | <a href="${wtTasks}/viewSecurity?${q}">Security</a>
 | <a href="${wtTasks}/viewList">Templates</a></p>
<h2>Locks</h2>
<table>
  <c:forEach var="ref" items="${workflowTemplate.lockableResourceRefs}" varStatus="s">
  <tr><td><c:out value="${ref.scripted ? ref.script : ref.lockableResource.name}"/></td><td>${ref.exclusive ? 'exclusive' : 'shared'}</td>
      <td><a href="${wtTasks}/editLockableResource?${q}&amp;index=${s.index}">Edit</a> <a href="${wtTasks}/deleteLockableResource?${q}&amp;index=${s.index}">Remove</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/admin/project/workflow/template/lockForm.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
