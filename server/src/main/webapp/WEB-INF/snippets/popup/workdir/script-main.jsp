<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="popupUrl" value="${pageContext.request.contextPath}/tasks/admin/workdir/WorkDirScriptPopup"/><c:set var="kind" value="WorkDirScript"/>
<c:set var="s" value="${requestScope.workDirScript}"/><c:set var="body" value="${s.pathScript}"/><c:set var="idParam" value="workDirScriptId"/>
<%@ include file="/WEB-INF/snippets/popup/scriptForm.jspf" %>
