<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server settings: maintenance</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:choose>
<c:when test="${server_settings.serverInAdministrativeLock}">
<p>The server is locked for administration: no new builds start.</p>
<c:choose>
<c:when test="${canReleaseLock}"><p><a href="${tasks}/disableAdministrativeLock?cid=${cid}">Release the lock</a></p></c:when>
<c:otherwise><p class="error">The lock stays until a license is installed<c:if test="${licenseService.evalPeriodExceeded}"> (the evaluation period is over)</c:if>.</p></c:otherwise>
</c:choose>
</c:when>
<c:otherwise>
<p>The server is not locked.</p>
<p><a href="${tasks}/enableAdministrativeLock?cid=${cid}">Lock the server for administration</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
