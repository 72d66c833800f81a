<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/script/job/JobPreConditionScriptTasks"/>
<c:set var="saveMethod" value="saveScript"/><c:set var="cancelMethod" value="cancelScript"/><c:set var="editable" value="${mode == 'edit'}"/><c:set var="withLanguage" value="${false}"/>
<%@ include file="/WEB-INF/jsps/admin/script/scriptPopup.jspf" %>
