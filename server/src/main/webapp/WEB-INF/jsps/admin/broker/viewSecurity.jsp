<%@ include file="/WEB-INF/jsps/admin/security/securityPopup.jspf" %>
