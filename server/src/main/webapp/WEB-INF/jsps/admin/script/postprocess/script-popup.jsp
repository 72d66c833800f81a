<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/postprocess/PostProcessScriptTasks"/>
<c:set var="saveMethod" value="saveScriptPopup"/><c:set var="cancelMethod" value="cancelScriptPopup"/><c:set var="editable" value="${true}"/><c:set var="withLanguage" value="${false}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptPopup.jspf" %>
