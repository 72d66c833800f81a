<%@ include file="/WEB-INF/jsps/admin/security/authentication/realm-edit-type.jsp" %>
