<%@ include file="/WEB-INF/jsps/admin/security/authorization/realm-list.jsp" %>
