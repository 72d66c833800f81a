<%@ include file="/WEB-INF/jsps/admin/viewSecurity.jsp" %>
