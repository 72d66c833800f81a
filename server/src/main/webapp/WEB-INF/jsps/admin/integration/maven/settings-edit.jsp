<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory" %>
<% request.setAttribute("triggerType", ServerSettingsFactory.getInstance().restore().getMavenDependencyTriggerType()); %>
<uc:useEnum enum="com.torrotix.ubuild.domain.profile.DependencyTriggerType" id="DependencyTriggerType"/>
<c:set var="tasks" value="${ctx}/tasks/admin/integration/maven/MavenSettingsTasks"/>
<h1>Maven</h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveMavenSettings">
  <p><label>Dependency trigger <select name="mavenDepTriggerType">
    <c:forEach var="t" items="${DependencyTriggerType.values}"><option value="${t.id}" ${t == triggerType ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach>
  </select></label></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/viewMavenSettings">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<p>Dependency trigger: <c:out value="${triggerType.name}"/> <a href="${tasks}/editMavenSettings">Edit</a></p>
</c:otherwise>
</c:choose>
<h2>Repositories</h2>
<table>
  <tr><th>Name</th><th>URL</th><th>Description</th><th></th></tr>
  <c:forEach var="repo" items="${repositories}">
  <tr><td><a href="${tasks}/viewRepository?repoId=${repo.id}"><c:out value="${repo.name}"/></a></td><td><c:out value="${repo.url}"/></td><td><c:out value="${repo.description}"/></td>
      <td><a href="${tasks}/editRepository?repoId=${repo.id}">Edit</a> <a href="${tasks}/deleteRepository?repoId=${repo.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newRepository">New repository</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
