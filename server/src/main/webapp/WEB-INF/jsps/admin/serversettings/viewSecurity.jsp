<%-- Two tasks forward here: ServerSettingsTasks.viewSecurityServerSettings (the security settings, with
     server_settings) and the inherited permissions popup SecurityObjectTasks.viewSecurity (without it). --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:if test="${empty server_settings}"><%@ include file="/WEB-INF/jsps/admin/security/securityPopup.jspf" %></c:if>
<c:if test="${not empty server_settings}"><%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server settings: security</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:set var="settingsKind" value="Security"/>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsForm.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}">
  <p><label><input type="checkbox" name="isAudited" value="true" ${s.audited ? 'checked' : ''}> Audited</label></p>
  <p><label><input type="checkbox" name="allowDualSessions" value="true" ${s.allowDualSessions ? 'checked' : ''}> Two sessions for one user</label></p>
  <p><label><input type="checkbox" name="allowGuest" value="true" ${s.allowGuest ? 'checked' : ''}> Guest sign-in</label></p>
  <p><label><input type="checkbox" name="allowLoginCookie" value="true" ${s.allowLoginCookie ? 'checked' : ''}> Sign-in cookie</label></p>
  <p><label><input type="checkbox" name="allowAutoComplete" value="true" ${s.allowAutoComplete ? 'checked' : ''}> Auto-complete of the sign-in form</label></p>
  <p><label><input type="checkbox" name="showingErrorTracesInUI" value="true" ${s.showingErrorTracesInUI ? 'checked' : ''}> Error traces in the pages</label></p>
  <p><label><input type="checkbox" name="uniqueNamesAcrossAllAuthRealms" value="true" ${s.uniqueNamesAcrossAllAuthRealms ? 'checked' : ''}> User names unique across realms</label></p>
  <p><label>Addresses allowed to sign in (one regular expression a line)<br><textarea name="allowedAddresses" rows="4" cols="60"><c:out value="${s.allowedAddresses}"/></textarea></label> <ub:message field="allowedAddresses" cssClass="error"/></p>
</c:when>
<c:otherwise>
  <tr><th>Audited</th><td>${s.audited}</td></tr>
  <tr><th>Two sessions for one user</th><td>${s.allowDualSessions}</td></tr>
  <tr><th>Guest sign-in</th><td>${s.allowGuest}</td></tr>
  <tr><th>Sign-in cookie</th><td>${s.allowLoginCookie}</td></tr>
  <tr><th>Auto-complete of the sign-in form</th><td>${s.allowAutoComplete}</td></tr>
  <tr><th>Error traces in the pages</th><td>${s.showingErrorTracesInUI}</td></tr>
  <tr><th>User names unique across realms</th><td>${s.uniqueNamesAcrossAllAuthRealms}</td></tr>
  <tr><th>Addresses allowed to sign in</th><td><pre><c:out value="${s.allowedAddresses}"/></pre></td></tr>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %></c:if>
