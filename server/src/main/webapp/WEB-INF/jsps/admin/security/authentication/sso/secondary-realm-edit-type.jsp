<%@ include file="/WEB-INF/jsps/admin/security/authentication/secondary-realm-edit-type.jsp" %>
