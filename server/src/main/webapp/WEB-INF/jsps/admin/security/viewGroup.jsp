<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Group <c:out value="${group.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/GroupTasks/saveGroup"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="groupName" value="<c:out value='${empty name ? group.name : name}'/>"></label> <ub:message field="groupName" cssClass="error"/></p>
  <c:choose>
  <c:when test="${empty group}">
  <p><label>Authorization realm <select name="authorizationRealmId"><c:forEach var="r" items="${authorizationRealmList}"><option value="${r.id}" ${r.id == authorizationRealmId ? 'selected' : ''}><c:out value="${r.name}"/></option></c:forEach></select></label> <ub:message field="authorizationRealmId" cssClass="error"/></p>
  </c:when>
  <c:otherwise><p>Authorization realm: <c:out value="${group.authorizationRealm.name}"/></p></c:otherwise>
  </c:choose>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<c:if test="${not empty group}">
<h2>Members</h2>
<ul><c:forEach var="u" items="${group.users}"><li><c:out value="${u.name}"/></li></c:forEach></ul>
</c:if>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${ctx}/tasks/admin/security/GroupTasks/cancelGroup?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${ctx}/tasks/admin/security/GroupTasks/editGroup?cid=${cid}&amp;groupId=${group.id}">Edit</a>
  <c:if test="${isGroupManagementAllowed}"> | <a href="${ctx}/tasks/admin/security/SecurityUserAdminTasks/viewAddRemoveGroupUsers?groupId=${group.id}">Members</a></c:if>
  | <a href="${ctx}/tasks/admin/security/GroupTasks/viewGroups">Groups</a></c:otherwise>
</c:choose></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
