<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.status.StatusFactory" %>
<% request.setAttribute("statusList", StatusFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/cleanup/CleanupTasks"/>
<c:set var="forever" value="${2147483647}"/>
<h1>Cleanup</h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveCleanup">
  <p><label>Schedule <select name="scheduleId"><option value="">(none)</option>
    <c:forEach var="s" items="${scheduleList}"><option value="${s.id}" ${s.id == cleanup.schedule.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach>
  </select></label></p>
  <p><label>Days to keep lockable resources <input type="text" name="keepLockableResources" value="${cleanup.daysToKeepLockableResources}"></label> <ub:message field="keepLockableResources" cssClass="error"/></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelCleanup">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Schedule</th><td><c:out value="${empty cleanup.schedule ? '(none)' : cleanup.schedule.name}"/></td></tr>
  <tr><th>Days to keep lockable resources</th><td>${cleanup.daysToKeepLockableResources}</td></tr>
</table>
<p><a href="${tasks}/editCleanup">Edit</a></p>
</c:otherwise>
</c:choose>
<h2>Build requests and miscellaneous jobs (days kept)</h2>
<table>
  <tr><th>Miscellaneous jobs</th><td>${cleanupConfig.miscExpire == forever ? 'forever' : cleanupConfig.miscExpire}</td></tr>
  <tr><th>Build requests</th><td>${cleanupConfig.buildRequestExpire == forever ? 'forever' : cleanupConfig.buildRequestExpire}</td></tr>
</table>
<p><a href="${tasks}/editCleanupBuildRequestsPopup" target="_blank">Edit</a></p>
<h2>Build lives</h2>
<table>
  <tr><th>Applies to</th><th>Cleanup</th><th>Days kept</th><th>Youngest kept</th><th></th></tr>
  <tr><td>All build lives</td><td><c:out value="${cleanupConfig.baseCleanupType.name}"/></td>
      <td>${cleanupConfig.baseExpiration == forever ? 'forever' : cleanupConfig.baseExpiration}</td>
      <td>${cleanupConfig.baseMinKeep == forever ? 'all' : cleanupConfig.baseMinKeep}</td>
      <td><a href="${tasks}/editCleanupBuildLivesPopup" target="_blank">Edit</a></td></tr>
  <tr><td>Inactive build lives</td><td><c:out value="${cleanupConfig.deactiveCleanupType.name}"/></td>
      <td>${cleanupConfig.deactiveExpiration == forever ? 'forever' : cleanupConfig.deactiveExpiration}</td>
      <td>${cleanupConfig.deactiveMinKeep == forever ? 'all' : cleanupConfig.deactiveMinKeep}</td>
      <td><a href="${tasks}/editCleanupBuildLivesPopup?deactiveSettings=true" target="_blank">Edit</a></td></tr>
  <c:forEach var="status" items="${statusList}">
  <c:set var="days" value="${cleanupConfig.getStatusExpiration(status)}"/><c:set var="keep" value="${cleanupConfig.getStatusMinKeep(status)}"/>
  <tr><td>Status <c:out value="${status.name}"/></td><td><c:out value="${cleanupConfig.getStatusCleanupType(status).name}"/></td>
      <td>${days == forever ? 'forever' : days}</td><td>${keep == forever ? 'all' : keep}</td>
      <td><a href="${tasks}/editCleanupBuildLivesPopup?statusId=${status.id}" target="_blank">Edit</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
