<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server settings: network</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:set var="settingsKind" value="Network"/>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsForm.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}">
  <p><label>Server address for users <input type="text" name="externalUrl" size="50" value="<c:out value='${s.externalUrl}'/>"></label> <ub:message field="externalUrl" cssClass="error"/></p>
  <p><label>Server address for agents <input type="text" name="agentExternalUrl" size="50" value="<c:out value='${s.agentExternalUrl}'/>"></label> <ub:message field="agentExternalUrl" cssClass="error"/></p>
  <p><label>License server <input type="text" name="rclLicensePath" size="50" value="<c:out value='${s.rclLicensePath}'/>"></label> <ub:message field="rclLicensePath" cssClass="error"/></p>
</c:when>
<c:otherwise>
  <tr><th>Server address for users</th><td><c:out value="${s.externalUrl}"/></td></tr>
  <tr><th>Server address for agents</th><td><c:out value="${s.agentExternalUrl}"/></td></tr>
  <tr><th>License server</th><td><c:out value="${s.rclLicensePath}"/></td></tr>
  <tr><th>Listen address</th><td><c:out value="${s.bindAddress}"/></td></tr>
  <tr><th>Agent port</th><td>${s.agentPort}</td></tr>
  <tr><th>Secure (HTTPS)</th><td>${s.secure}</td></tr>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
