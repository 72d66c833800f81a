<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/plugin/PluginTasks"/>
<h1>Plug-in <c:out value="${plugin.name}"/></h1>
<table>
  <tr><th>Identifier</th><td><c:out value="${plugin.pluginId}"/></td></tr>
  <tr><th>Version</th><td><c:out value="${plugin.releaseVersion}"/> (<c:out value="${plugin.pluginVersion}"/>)</td></tr>
  <tr><th>Tag</th><td><c:out value="${plugin.tag}"/></td></tr>
  <tr><th>Description</th><td><c:out value="${plugin.description}"/></td></tr>
</table>
<h2>Steps</h2>
<table>
  <tr><th>Name</th><th>Description</th></tr>
  <c:forEach var="command" items="${plugin.commands}"><tr><td><c:out value="${command.name}"/></td><td><c:out value="${command.description}"/></td></tr></c:forEach>
</table>
<p><a href="${tasks}/deletePlugin?pluginId=${plugin.id}">Delete</a> | <a href="${tasks}/viewPluginList">All plug-ins</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
