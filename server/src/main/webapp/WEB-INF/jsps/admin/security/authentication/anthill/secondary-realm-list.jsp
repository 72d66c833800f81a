<%@ include file="/WEB-INF/jsps/admin/security/authentication/secondary-realm-list.jsp" %>
