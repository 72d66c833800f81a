<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Diagnostics</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<p><a href="${tasks}/reloadInternationalizationFiles">Reload the translation files</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
