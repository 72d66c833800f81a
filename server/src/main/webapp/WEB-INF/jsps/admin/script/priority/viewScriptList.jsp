<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory" %>
<% request.setAttribute("scripts", WorkflowPriorityScriptFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/priority/WorkflowPriorityScriptTasks"/>
<c:set var="title" value="Process priorities"/><c:set var="viewMethod" value="viewScript"/><c:set var="newMethod" value="newScript"/><c:set var="copyable" value="${false}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptList.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
