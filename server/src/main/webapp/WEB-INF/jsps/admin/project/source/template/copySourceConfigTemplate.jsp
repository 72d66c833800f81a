<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="copyOf" value="${sourceConfigTemplate.name}"/><c:set var="copyWhat" value="SourceConfigTemplate"/>
<c:set var="copyTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/copyForm.jspf" %>
