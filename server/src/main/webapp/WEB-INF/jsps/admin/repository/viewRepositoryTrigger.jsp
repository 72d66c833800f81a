<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/repository/RepositoryTasks"/>
<c:set var="q" value="cid=${cid}&amp;repositoryId=${repo.id}"/>
<h1>Trigger of repository <c:out value="${repo.name}"/></h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<c:choose>
<c:when test="${empty repo_trigger}"><p><a href="${tasks}/createRepositoryTrigger?${q}">Create the trigger</a></p></c:when>
<c:otherwise>
<table>
  <tr><th>Code</th><td><c:out value="${repo_trigger.code}"/></td></tr>
  <tr><th>Active</th><td>${repo_trigger.active}</td></tr>
</table>
<p><a href="${tasks}/${repo_trigger.active ? 'deactivateRepositoryTrigger' : 'activateRepositoryTrigger'}?${q}">${repo_trigger.active ? 'Deactivate' : 'Activate'}</a>
 | <a href="${tasks}/deleteRepositoryTrigger?${q}">Delete</a></p>
</c:otherwise>
</c:choose>
<c:if test="${not empty triggerDescription}"><pre><c:out value="${triggerDescription}"/></pre></c:if>
<p><a href="${tasks}/viewRepository?${q}">Back to the repository</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
