<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authentication/anthill/AnthillAuthenticationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmTop.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmBottom.jspf" %>
