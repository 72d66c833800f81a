<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory" %>
<% request.setAttribute("templates", WorkflowTemplateFactory.getInstance().restoreAll()); %>
<c:set var="wtTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<h1>Process templates</h1>
<c:if test="${not empty sessionScope.buildProcessMessage}"><p class="error"><c:out value="${sessionScope.buildProcessMessage}"/></p><c:remove var="buildProcessMessage" scope="session"/></c:if>
<p><a href="${wtTasks}/newWorkflowTemplate">New process template</a> | <a href="${ctx}/tasks/admin/project/ImportExportTasks/viewImportForm">Import</a></p>
<table>
  <tr><th>Name</th><th>Kind</th><th>Active</th><th></th></tr>
  <c:forEach var="t" items="${templates}">
  <c:set var="q" value="workflowTemplateId=${t.id}"/>
  <tr><td><a href="${wtTasks}/viewWorkflowTemplate?${q}"><c:out value="${t.name}"/></a></td><td>${t.originating ? 'build' : 'secondary'}</td><td>${t.active}</td>
      <td><a href="${wtTasks}/copyWorkflowTemplate?${q}">Copy</a> <a href="${wtTasks}/usageWorkflowTemplate?${q}">Usage</a>
          <a href="${wtTasks}/${t.active ? 'markWorkflowTemplateInactive' : 'markWorkflowTemplateActive'}?${q}">${t.active ? 'Deactivate' : 'Activate'}</a>
          <a href="${wtTasks}/deleteWorkflowTemplate?${q}">Delete</a>
          <a href="${ctx}/tasks/admin/project/ImportExportTasks/exportProcessTemplate2File?${q}">Export</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
