<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/repository/RepositoryTasks"/>
<h1>Repositories</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Type</th><th>Description</th><th></th></tr>
  <c:forEach var="repo" items="${repository_list}">
  <tr><td><a href="${tasks}/viewRepository?repositoryId=${repo.id}"><c:out value="${repo.name}"/></a></td><td><c:out value="${repo.plugin.name}"/></td><td><c:out value="${repo.description}"/></td>
      <td><a href="${tasks}/deleteRepository?repositoryId=${repo.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newRepository">New repository</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
