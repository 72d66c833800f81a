<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/integration/maven/MavenSettingsTasks"/>
<h1>Maven repository <c:out value="${repo.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveRepository">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${repo.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${repo.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <p><label>URL <input type="text" name="url" value="<c:out value='${repo.url}'/>"></label> <ub:message field="url" cssClass="error"/></p>
  <p><label>User name <input type="text" name="username" value="<c:out value='${repo.username}'/>"></label></p>
  <p><label>Password <input type="password" name="password" value="${empty repo.password ? '' : '****'}"></label></p>
  <p><label>Proxy <select name="proxyId"><option value="">(none)</option>
    <c:forEach var="p" items="${proxies}"><option value="${p.id}" ${p.id == repo.proxy.id ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
  </select></label> <ub:message field="proxyId" cssClass="error"/></p>
  <p><label><input type="checkbox" name="verifyHashes" value="true" ${repo.verifyHashes ? 'checked' : ''}> Verify hashes</label></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelRepository"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${repo.description}"/></td></tr>
  <tr><th>URL</th><td><c:out value="${repo.url}"/></td></tr>
  <tr><th>User name</th><td><c:out value="${repo.username}"/></td></tr>
  <tr><th>Proxy</th><td><c:out value="${repo.proxy.name}"/></td></tr>
  <tr><th>Verify hashes</th><td>${repo.verifyHashes}</td></tr>
</table>
<p><a href="${tasks}/editRepository?repoId=${repo.id}">Edit</a> | <a href="${tasks}/doneRepository">Done</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
