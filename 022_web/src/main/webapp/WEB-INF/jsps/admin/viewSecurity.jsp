<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%-- Every admin folder's viewSecurity.jsp includes this page. --%>
<%@ include file="/WEB-INF/jsps/admin/securityBody.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
