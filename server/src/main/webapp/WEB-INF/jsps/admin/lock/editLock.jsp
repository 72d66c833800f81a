<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/lock/LockableResourceTasks"/>
<h1>Lockable resource <c:out value="${lockRes.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveLock">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? lockRes.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? lockRes.description : param.description}'/>"></label></p>
  <p><label>Maximum lock holders <input type="text" name="maxLockHolders" value="<c:out value='${empty param.maxLockHolders ? lockRes.maxLockHolders : param.maxLockHolders}'/>"></label> <ub:message field="maxLockHolders" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelLock"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${lockRes.description}"/></td></tr>
  <tr><th>Maximum lock holders</th><td>${lockRes.maxLockHolders}</td></tr>
</table>
<p><a href="${tasks}/editLock?cid=${cid}">Edit</a> | <a href="${tasks}/viewLockList">All lockable resources</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
