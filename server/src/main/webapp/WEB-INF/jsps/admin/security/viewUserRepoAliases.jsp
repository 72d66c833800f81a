<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Repository aliases of <c:out value="${user.name}"/></h1>
<table>
  <tr><th>Repository</th><th>User name</th><th></th></tr>
  <c:forEach var="a" items="${user.userRepoNameArray}" varStatus="s">
  <tr><td><c:out value="${a.repository.name}"/></td><td><c:out value="${a.name}"/></td>
      <td><a href="${ctx}/tasks/admin/security/UserTasks/removeUserRepoName?cid=${cid}&amp;repoUserNameSeq=${s.index}">Remove</a></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${ctx}/tasks/admin/security/UserTasks/addUserRepoName">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Repository <select name="repositoryId"><c:forEach var="r" items="${repository_list}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select></label> <ub:message field="repositoryId" cssClass="error"/></p>
  <p><label>User name <input type="text" name="repoUserName"></label> <ub:message field="repoUserName" cssClass="error"/></p>
  <p><input type="submit" value="Add"></p>
</form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/admin/security/UserTasks/addUserRepo?cid=${cid}">Add alias</a></p></c:otherwise>
</c:choose>
<p><a href="${ctx}/tasks/admin/security/UserTasks/viewUser?userId=${user.id}">Back to the user</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
