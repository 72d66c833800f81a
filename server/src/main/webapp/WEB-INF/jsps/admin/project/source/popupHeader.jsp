<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
