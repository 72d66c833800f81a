<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server settings: dashboard graphs</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:set var="s" value="${server_settings}"/>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveViews">
  <input type="hidden" name="cid" value="${cid}">
  <p><label><input type="checkbox" name="mainVisibility" value="true" ${s.dashboardGraphVisibility ? 'checked' : ''}> Graphs on the main dashboard</label></p>
  <p><label><input type="checkbox" name="projectVisibility" value="true" ${s.dashboardProjectGraphVisibility ? 'checked' : ''}> Graphs on project dashboards</label></p>
  <p><label><input type="checkbox" name="workflowVisibility" value="true" ${s.dashboardWorkflowGraphVisibility ? 'checked' : ''}> Graphs on process dashboards</label></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelViews?cid=${cid}">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Graphs on the main dashboard</th><td>${s.dashboardGraphVisibility}</td></tr>
  <tr><th>Graphs on project dashboards</th><td>${s.dashboardProjectGraphVisibility}</td></tr>
  <tr><th>Graphs on process dashboards</th><td>${s.dashboardWorkflowGraphVisibility}</td></tr>
</table>
<p><a href="${tasks}/editViews?cid=${cid}">Edit</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
