<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.cleanup.CleanupConfig" %>
<% request.setAttribute("cleanupTypes", CleanupConfig.getCleanupTypeArray()); %>
<h1>Cleanup of <c:out value="${not empty status ? status.name : (isDeactiveSetting ? 'inactive' : 'all')}"/> build lives</h1>
<form method="post" action="${ctx}/tasks/admin/cleanup/CleanupTasks/saveCleanupBuildLivesPopup">
  <c:if test="${not empty status}"><input type="hidden" name="statusId" value="${status.id}"></c:if>
  <input type="hidden" name="deactiveSettings" value="${isDeactiveSetting}">
  <p><label>Cleanup <select name="cleanupType">
    <c:forEach var="t" items="${cleanupTypes}"><option value="${t.id}" ${t.id == cleanupType ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach>
  </select></label> <ub:message field="cleanupType" cssClass="error"/></p>
  <p><label>Days to keep (empty: forever) <input type="text" name="keepDays" value="${keepDays}"></label> <ub:message field="keepDays" cssClass="error"/></p>
  <p><label>Youngest to keep (empty: all) <input type="text" name="keepYoungest" value="${keepYoungest}"></label> <ub:message field="keepYoungest" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
</body>
</html>
