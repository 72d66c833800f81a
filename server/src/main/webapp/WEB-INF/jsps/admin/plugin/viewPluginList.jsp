<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/plugin/PluginTasks"/>
<h1>Plug-ins</h1>
<c:if test="${not empty sessionScope.pluginConfirmation}"><p><c:out value="${sessionScope.pluginConfirmation}"/></p></c:if>
<c:if test="${not empty sessionScope.error}"><p class="error"><c:out value="${sessionScope.error}"/></p><c:remove var="error" scope="session"/></c:if>
<table>
  <tr><th>Name</th><th>Version</th><th>Description</th><th></th></tr>
  <c:forEach var="w" items="${pluginList}"><c:set var="plugin" value="${w.plugin}"/>
  <tr><td><a href="${tasks}/viewPlugin?pluginId=${plugin.id}"><c:out value="${plugin.name}"/></a></td>
      <td><c:out value="${plugin.releaseVersion}"/> (<c:out value="${plugin.pluginVersion}"/>)</td><td><c:out value="${plugin.description}"/></td>
      <td><c:if test="${w.canBeDeleted}"><a href="${tasks}/deletePlugin?pluginId=${plugin.id}">Delete</a></c:if></td></tr>
  </c:forEach>
</table>
<form method="post" action="${tasks}/loadPlugin" enctype="multipart/form-data">
  <p><label>Load a plug-in file <input type="file" name="file"></label> <input type="submit" value="Load"></p>
</form>
<form method="post" action="${tasks}/loadPluginFromPluginStore">
  <p><label>Load a plug-in from the address <input type="text" name="pluginURL" size="60"></label> <input type="submit" value="Load"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
