<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/workdir/WorkDirScriptTasks"/>
<h1>Working directory script <c:out value="${workDirScript.name}"/></h1>
<form method="post" action="${tasks}/saveWorkDirScriptPopup">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${workDirScript.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${workDirScript.description}'/>"></label></p>
  <p><label>Path script<br><textarea name="script" rows="4" cols="80"><c:out value="${workDirScript.pathScript}"/></textarea></label> <ub:message field="script" cssClass="error"/></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelWorkDirScriptPopup?cid=${cid}">Cancel</a></p>
</form>
</body>
</html>
