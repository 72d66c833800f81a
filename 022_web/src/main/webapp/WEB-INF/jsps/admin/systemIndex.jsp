<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>System</h1>
<h2>Server</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/serversettings/ServerSettingsTasks/viewNetworkServerSettings">Server settings</a></li>
  <li><a href="${ctx}/tasks/admin/agent/AgentTasks/viewList">Agents</a></li>
  <li><a href="${ctx}/tasks/admin/agentpool/AgentPoolTasks/viewList">Agent pools</a></li>
  <li><a href="${ctx}/tasks/admin/repository/RepositoryTasks/viewList">Repositories</a></li>
  <li><a href="${ctx}/tasks/admin/schedules/ScheduleTasks/viewList">Schedules</a></li>
  <li><a href="${ctx}/tasks/admin/status/StatusTasks/viewList">Statuses</a></li>
  <li><a href="${ctx}/tasks/admin/artifacts/ArtifactSetTasks/viewList">Artifact sets</a></li>
  <li><a href="${ctx}/tasks/admin/cleanup/CleanupTasks/viewCleanup">Cleanup</a></li>
  <li><a href="${ctx}/tasks/admin/plugin/PluginTasks/viewPluginList">Plug-ins</a></li>
</ul>
<h2>Templates</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/viewList">Project templates</a></li>
  <li><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewList">Process templates</a></li>
  <li><a href="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks/viewList">Jobs</a></li>
</ul>
<h2>Security</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/security/UserTasks/viewUsers">Users</a></li>
  <li><a href="${ctx}/tasks/admin/security/TeamTasks/viewTeams">Teams</a></li>
  <li><a href="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks/viewList">Authentication</a></li>
</ul>
<c:if test="${not empty pluginList}">
<h2>Plug-in settings</h2>
<ul><c:forEach var="plugin" items="${pluginList}"><li><c:out value="${plugin.name}"/></li></c:forEach></ul>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
