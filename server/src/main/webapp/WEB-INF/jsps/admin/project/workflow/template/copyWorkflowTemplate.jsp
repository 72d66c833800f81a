<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="copyOf" value="${workflowTemplate.name}"/><c:set var="copyWhat" value="WorkflowTemplate"/>
<c:set var="copyTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/copyForm.jspf" %>
