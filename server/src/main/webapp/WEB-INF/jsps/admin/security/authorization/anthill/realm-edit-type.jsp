<%@ include file="/WEB-INF/jsps/admin/security/authorization/realm-edit-type.jsp" %>
