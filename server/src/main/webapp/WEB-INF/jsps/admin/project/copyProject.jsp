<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="copyOf" value="${project.name}"/><c:set var="copyWhat" value="Project"/>
<c:set var="copyTasks" value="${ctx}/tasks/admin/project/ProjectTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/copyForm.jspf" %>
