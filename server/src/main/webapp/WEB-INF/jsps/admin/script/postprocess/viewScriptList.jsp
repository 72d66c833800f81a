<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.script.PostProcessScriptFactory" %>
<% request.setAttribute("scripts", PostProcessScriptFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/postprocess/PostProcessScriptTasks"/>
<c:set var="title" value="Post-processing scripts"/><c:set var="viewMethod" value="viewScriptPopup"/><c:set var="newMethod" value="newScriptPopup"/><c:set var="copyable" value="${true}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptList.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
