<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Repository aliases of <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<table>
  <tr><th>Repository</th><th>User name there</th><th></th></tr>
  <c:forEach var="r" items="${user.userRepoNameArray}" varStatus="s">
  <tr><td><c:out value="${r.repository.name}"/></td><td><c:out value="${r.name}"/></td>
      <td><form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/removeUserRepoName"><input type="hidden" name="repoUserNameSeq" value="${s.index}"><input type="submit" value="Remove"></form></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/saveUserRepoName">
  <p><label>Repository <select name="repositoryId"><c:forEach var="repo" items="${repository_list}"><option value="${repo.id}"><c:out value="${repo.name}"/></option></c:forEach></select></label> <ub:message field="repositoryId" cssClass="error"/></p>
  <p><label>User name <input type="text" name="repoUserName"></label> <ub:message field="repoUserName" cssClass="error"/></p>
  <p><input type="submit" value="Add"> <a href="${ctx}/tasks/dashboard/UserProfileTasks/viewRepoAliases">Cancel</a></p>
</form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/dashboard/UserProfileTasks/addUserRepo">Add an alias</a></p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
