<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Lock of <c:out value="${workflowTemplate.name}"/></h1>
<%@ include file="/WEB-INF/jsps/admin/project/workflow/template/lockForm.jspf" %>
<p><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewWorkflowTemplate?workflowTemplateId=${workflowTemplate.id}">Back to the template</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
