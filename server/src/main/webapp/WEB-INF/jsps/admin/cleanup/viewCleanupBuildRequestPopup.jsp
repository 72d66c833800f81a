<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="forever" value="${2147483647}"/>
<h1>Cleanup of build requests</h1>
<form method="post" action="${ctx}/tasks/admin/cleanup/CleanupTasks/saveCleanupBuildRequestsPopup">
  <p>Days to keep (empty: forever)</p>
  <p><label>Miscellaneous jobs <input type="text" name="miscExpire" value="${cleanupConfig.miscExpire == forever ? '' : cleanupConfig.miscExpire}"></label> <ub:message field="miscExpire" cssClass="error"/></p>
  <p><label>Build requests <input type="text" name="requestExpire" value="${cleanupConfig.buildRequestExpire == forever ? '' : cleanupConfig.buildRequestExpire}"></label> <ub:message field="requestExpire" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
</body>
</html>
