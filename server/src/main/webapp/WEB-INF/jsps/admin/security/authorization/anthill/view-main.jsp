<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authorization/anthill/AnthillAuthorizationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmTop.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmBottom.jspf" %>
