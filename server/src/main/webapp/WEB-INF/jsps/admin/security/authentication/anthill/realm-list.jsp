<%@ include file="/WEB-INF/jsps/admin/security/authentication/realm-list.jsp" %>
