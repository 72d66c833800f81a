<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="copyOf" value="${workflow.name}"/><c:set var="copyWhat" value="Workflow"/>
<c:set var="copyTasks" value="${ctx}/tasks/admin/project/workflow/WorkflowTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/copyForm.jspf" %>
