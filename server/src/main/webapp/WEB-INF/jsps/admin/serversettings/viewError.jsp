<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server error log</h1>
<c:set var="logMethod" value="viewError"/><c:set var="exportMethod" value="exportErrorLog"/>
<%@ include file="/WEB-INF/jsps/admin/serversettings/logPage.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
