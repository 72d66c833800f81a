<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory" %>
<% request.setAttribute("scripts", JobPreConditionScriptFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/job/JobPreConditionScriptTasks"/>
<c:set var="title" value="Job pre-conditions"/><c:set var="viewMethod" value="viewScript"/><c:set var="newMethod" value="newScript"/><c:set var="copyable" value="${true}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptList.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
