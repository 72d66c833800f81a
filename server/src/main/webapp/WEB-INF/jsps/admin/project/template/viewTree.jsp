<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory" %>
<% request.setAttribute("templates", request.getParameter("showAll") == null ? ProjectTemplateFactory.getInstance().restoreAllActive() : ProjectTemplateFactory.getInstance().restoreAll()); %>
<c:set var="ptTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/>
<h1>Project templates</h1>
<p><a href="${ptTasks}/newProjectTemplate">New template</a>
 | <a href="${ctx}/tasks/admin/project/ImportExportTasks/viewImportForm">Import</a>
 | <a href="${ptTasks}/viewTemplates">All template kinds</a>
 | <a href="${ptTasks}/viewList${empty param.showAll ? '?showAll=true' : ''}">${empty param.showAll ? 'Show inactive too' : 'Active only'}</a></p>
<table>
  <tr><th>Name</th><th>Description</th><th>Active</th><th></th></tr>
  <c:forEach var="t" items="${templates}">
  <c:set var="q" value="projectTemplateId=${t.id}"/>
  <tr><td><a href="${ptTasks}/viewProjectTemplate?${q}"><c:out value="${t.name}"/></a></td><td><c:out value="${t.description}"/></td><td>${t.active}</td>
      <td><a href="${ptTasks}/copyProjectTemplate?${q}">Copy</a> <a href="${ptTasks}/usageProjectTemplate?${q}">Usage</a>
          <a href="${ptTasks}/${t.active ? 'markProjectTemplateInactive' : 'markProjectTemplateActive'}?${q}&amp;showAll=${param.showAll}">${t.active ? 'Deactivate' : 'Activate'}</a>
          <a href="${ptTasks}/deleteProjectTemplate?${q}&amp;showAll=${param.showAll}">Delete</a>
          <a href="${ctx}/tasks/admin/project/ImportExportTasks/exportProjectTemplate2File?${q}">Export</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
