<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Project <c:out value="${project.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${ctx}/tasks/admin/project/ProjectTasks/saveProject">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${project.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${project.description}'/>"></label></p>
  <c:set var="propertyTemplates" value="${project.template.propertyList}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/propertyFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${project.description}"/></td></tr>
  <tr><th>Template</th><td><c:out value="${project.template.name}"/></td></tr>
  <tr><th>Active</th><td><c:out value="${project.active}"/></td></tr>
</table>
<h2>Properties</h2>
<table><c:forEach var="p" items="${project.propertyList}"><tr><th><c:out value="${p.name}"/></th><td><c:out value="${p.secure ? '****' : p.value}"/></td></tr></c:forEach></table>
<p><a href="${ctx}/tasks/admin/project/ProjectTasks/editProject?cid=${cid}&amp;projectId=${project.id}">Edit</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/newBuildProcess?projectId=${project.id}">Add build process</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/newSecondaryProcess?projectId=${project.id}">Add secondary process</a>
 | <a href="${ctx}/tasks/admin/project/ProjectTasks/copyProject?projectId=${project.id}">Copy</a>
 | <a href="${ctx}/tasks/admin/project/ProjectTasks/viewAudit?projectId=${project.id}">Audit</a>
 | <a href="${ctx}/tasks/admin/project/ProjectTasks/viewSecurity?projectId=${project.id}">Security</a>
 | <a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${project.id}">Dashboard</a></p>
<p><c:choose><c:when test="${project.active}"><a href="${ctx}/tasks/admin/project/ProjectTasks/deactivateProject?projectId=${project.id}">Deactivate</a></c:when>
 <c:otherwise><a href="${ctx}/tasks/admin/project/ProjectTasks/activateProject?projectId=${project.id}">Activate</a></c:otherwise></c:choose>
 | <a href="${ctx}/tasks/admin/project/ProjectTasks/deleteProject?projectId=${project.id}" onclick="return confirm('Delete this project?')">Delete</a></p>
<h2>Processes</h2>
<ul><c:forEach var="wf" items="${project.workflowArray}"><li><a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflowMain?workflowId=${wf.id}"><c:out value="${wf.name}"/></a></li></c:forEach></ul>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
