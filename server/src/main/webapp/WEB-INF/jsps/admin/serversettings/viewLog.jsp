<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server log</h1>
<c:set var="logMethod" value="viewLog"/><c:set var="exportMethod" value="exportServerLog"/>
<%@ include file="/WEB-INF/jsps/admin/serversettings/logPage.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
