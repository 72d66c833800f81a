<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/workflow/WorkflowDefinitionTasks"/>
<h1>Jobs of process template <c:out value="${workflowTemplate.name}"/></h1>
<c:set var="editing" value="${false}"/>
<%@ include file="/WEB-INF/jsps/admin/library/workflow/jobTable.jspf" %>
<p><a href="${tasks}/editWorkflowDefinition?cid=${cid}&amp;workflowTemplateId=${workflowTemplate.id}">Edit</a>
 | <a href="${tasks}/viewWorkflowHelp" target="_blank">Help</a>
 | <a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewWorkflowTemplate?workflowTemplateId=${workflowTemplate.id}">Process template</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
