<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="popupUrl" value="${pageContext.request.contextPath}/tasks/admin/script/job/JobPreConditionScriptPopup"/><c:set var="kind" value="JobPreConditionScript"/>
<c:set var="s" value="${requestScope.script}"/><c:set var="body" value="${s.body}"/><c:set var="idParam" value="script_id"/>
<%@ include file="/WEB-INF/snippets/popup/scriptForm.jspf" %>
