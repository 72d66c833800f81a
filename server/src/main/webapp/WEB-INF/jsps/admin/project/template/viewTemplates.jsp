<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Templates</h1>
<ul>
  <li><a href="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/viewList">Project templates</a></li>
  <li><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewList">Process templates</a></li>
  <li><a href="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks/viewList">Source templates</a></li>
  <li><a href="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks/viewList">Jobs</a></li>
</ul>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
