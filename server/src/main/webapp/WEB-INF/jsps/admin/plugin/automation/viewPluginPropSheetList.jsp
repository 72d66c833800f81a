<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/plugin/automation/AutomationPluginTasks"/>
<h1>Settings of plug-in <c:out value="${plugin.name}"/></h1>
<table>
  <tr><th>Name</th><th></th></tr>
  <c:forEach var="sheet" items="${propSheetList}">
  <tr><td><a href="${tasks}/viewPlugin?pluginId=${plugin.id}&amp;propSheetId=${sheet.id}"><c:out value="${sheet.name}"/></a></td>
      <td><a href="${tasks}/deletePlugin?pluginId=${plugin.id}&amp;propSheetId=${sheet.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newPlugin?pluginId=${plugin.id}">New settings</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
