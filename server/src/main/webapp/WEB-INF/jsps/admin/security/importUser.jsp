<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Import users</h1>
<c:if test="${not empty sessionScope.userList}">
<p>Imported into <c:out value="${sessionScope.authenticationRealm.name}"/>:
<c:forEach var="u" items="${sessionScope.userList}" varStatus="s">${s.first ? '' : ', '}<c:out value="${u.name}"/></c:forEach></p>
<c:remove var="userList" scope="session"/>
</c:if>
<form method="post" action="${ctx}/tasks/admin/security/UserTasks/saveImportUser">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Realm <select name="authenticationRealmId"><c:forEach var="r" items="${authenticationRealmList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select></label> <ub:message field="authenticationRealm" cssClass="error"/></p>
  <p><label>User name pattern <input type="text" name="user"></label> <ub:message field="user" cssClass="error"/></p>
  <p><input type="submit" value="Import"></p>
</form>
<p><a href="${ctx}/tasks/admin/security/UserTasks/viewUsers">Users</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
