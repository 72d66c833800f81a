<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="copyOf" value="${projectTemplate.name}"/><c:set var="copyWhat" value="ProjectTemplate"/>
<c:set var="copyTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/copyForm.jspf" %>
