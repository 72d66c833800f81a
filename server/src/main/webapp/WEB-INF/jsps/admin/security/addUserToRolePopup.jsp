<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Add to team <c:out value="${teamSpace.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/TeamTasks/addUserToRole">
  <input type="hidden" name="teamSpaceId" value="${teamSpace.id}">
  <c:choose>
  <c:when test="${empty role}">
  <p><label>Role <select name="roleId"><c:forEach var="r" items="${roleList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select></label></p>
  <p><input type="submit" value="Next"></p>
  </c:when>
  <c:otherwise>
  <input type="hidden" name="roleId" value="${role.id}">
  <p>Role <c:out value="${role.name}"/></p>
  <h2>Users</h2>
  <c:forEach var="u" items="${userList}"><label><input type="checkbox" name="userId" value="${u.id}"> <c:out value="${u.name}"/></label><br></c:forEach>
  <h2>Groups</h2>
  <c:forEach var="g" items="${groupList}"><label><input type="checkbox" name="groupId" value="${g.id}"> <c:out value="${g.name}"/></label><br></c:forEach>
  <p><input type="submit" value="Add"></p>
  </c:otherwise>
  </c:choose>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
