<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>System</h1>
<h2>Server</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/serversettings/ServerSettingsTasks/viewNetworkServerSettings">Server settings</a></li>
  <li><a href="${ctx}/tasks/admin/agent/AgentTasks/viewList">Agents</a></li>
  <li><a href="${ctx}/tasks/admin/agentpool/AgentPoolTasks/viewAgentPoolList">Agent pools</a></li>
  <li><a href="${ctx}/tasks/admin/repository/RepositoryTasks/viewList">Repositories</a></li>
  <li><a href="${ctx}/tasks/admin/schedules/ScheduleTasks/viewList">Schedules</a></li>
  <li><a href="${ctx}/tasks/admin/status/StatusTasks/viewList">Statuses</a></li>
  <li><a href="${ctx}/tasks/admin/artifacts/ArtifactSetTasks/viewList">Artifact sets</a></li>
  <li><a href="${ctx}/tasks/admin/cleanup/CleanupTasks/viewCleanup">Cleanup</a></li>
  <li><a href="${ctx}/tasks/admin/plugin/PluginTasks/viewPluginList">Plug-ins</a></li>
  <li><a href="${ctx}/tasks/admin/agentrelay/AgentRelayTasks/viewList">Agent relays</a></li>
  <li><a href="${ctx}/tasks/admin/broker/BrokerTasks/viewBroker">Message broker</a></li>
  <li><a href="${ctx}/tasks/admin/mailserver/MailServerTasks/viewMailServer">Mail server</a></li>
  <li><a href="${ctx}/tasks/admin/im/IMTasks/viewXmppIMSettings">Instant messaging</a></li>
  <li><a href="${ctx}/tasks/admin/proxy/ProxySettingsTasks/viewProxySettings">Proxy settings</a></li>
  <li><a href="${ctx}/tasks/admin/integration/maven/MavenSettingsTasks/viewMavenSettings">Maven settings</a></li>
  <li><a href="${ctx}/tasks/admin/lock/LockableResourceTasks/viewLockList">Lockable resources</a></li>
  <li><a href="${ctx}/tasks/admin/announcements/AnnouncementTasks/viewAnnouncementList">Announcements</a></li>
  <li><a href="${ctx}/tasks/admin/project/ImportExportTasks/viewImportForm">Import</a></li>
  <li><a href="${ctx}/tasks/admin/audit/AuditTasks/viewAudit">Audit</a></li>
  <li><a href="${ctx}/tasks/admin/license/LicenseTasks/viewUsers">License use</a></li>
</ul>
<h2>Templates</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/viewList">Project templates</a></li>
  <li><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewList">Process templates</a></li>
  <li><a href="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks/viewList">Jobs</a></li>
  <li><a href="${ctx}/tasks/admin/workdir/WorkDirScriptTasks/viewList">Working directory scripts</a></li>
  <li><a href="${ctx}/tasks/admin/script/step/StepPreConditionScriptTasks/viewScriptList">Step pre-conditions</a></li>
  <li><a href="${ctx}/tasks/admin/script/job/JobPreConditionScriptTasks/viewScriptList">Job pre-conditions</a></li>
  <li><a href="${ctx}/tasks/admin/script/postprocess/PostProcessScriptTasks/viewScriptList">Post-processing scripts</a></li>
  <li><a href="${ctx}/tasks/admin/script/priority/WorkflowPriorityScriptTasks/viewScriptList">Process priorities</a></li>
</ul>
<h2>Notification</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/notification/scheme/NotificationSchemeTasks/viewList">Notification schemes</a></li>
  <li><a href="${ctx}/tasks/admin/notification/caseselector/WorkflowCaseSelectorTasks/viewList">Event selectors</a></li>
  <li><a href="${ctx}/tasks/admin/notification/recipientgenerator/NotificationRecipientGeneratorTasks/viewList">Recipient generators</a></li>
  <li><a href="${ctx}/tasks/admin/templates/TemplateTasks/viewList">Notification templates</a></li>
</ul>
<h2>Security</h2>
<ul>
  <li><a href="${ctx}/tasks/admin/security/UserTasks/viewUsers">Users</a></li>
  <li><a href="${ctx}/tasks/admin/security/TeamTasks/viewTeams">Teams</a></li>
  <li><a href="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks/viewList">Authentication</a></li>
  <li><a href="${ctx}/tasks/admin/security/ResourceTypeTasks/viewResourceTypes">Resource types</a></li>
</ul>
<c:if test="${not empty pluginList}">
<h2>Plug-in settings</h2>
<ul><c:forEach var="plugin" items="${pluginList}"><li><c:out value="${plugin.name}"/></li></c:forEach></ul>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
