<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory" %>
<% request.setAttribute("scripts", StepPreConditionScriptFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/step/StepPreConditionScriptTasks"/>
<c:set var="title" value="Step pre-conditions"/><c:set var="viewMethod" value="viewScript"/><c:set var="newMethod" value="newScript"/><c:set var="copyable" value="${true}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptList.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
