<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="ptTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/>
<c:set var="q" value="projectTemplateId=${projectTemplate.id}"/>
<h1>Project template <c:out value="${projectTemplate.name}"/></h1>
<form method="post" action="${ptTasks}/saveProjectTemplate"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${projectTemplate.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${projectTemplate.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${ptTasks}/cancelProjectTemplate?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${ptTasks}/editProjectTemplate?${q}">Edit</a>
 | <a href="${ptTasks}/viewPropertyList?${q}">Properties</a>
 | <a href="${ptTasks}/viewBuildPreProcess?${q}">Pre-process</a>
 | <a href="${ptTasks}/usageProjectTemplate?${q}">Usage</a>
 | <a href="${ptTasks}/viewSecurity?${q}">Security</a>
 | <a href="${ptTasks}/viewList">Templates</a></c:otherwise>
</c:choose></p>
<h2>Build process templates</h2>
<ul><c:forEach var="t" items="${buildProcessTemplates}"><li><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewWorkflowTemplate?workflowTemplateId=${t.id}"><c:out value="${t.name}"/></a></li></c:forEach></ul>
<h2>Secondary process templates</h2>
<ul><c:forEach var="t" items="${secondaryProcessTemplates}"><li><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewWorkflowTemplate?workflowTemplateId=${t.id}"><c:out value="${t.name}"/></a></li></c:forEach></ul>
<h2>Source templates</h2>
<ul><c:forEach var="t" items="${projectTemplate.sourceConfigTemplates}"><li><a href="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks/viewSourceConfigTemplate?sourceConfigTemplateId=${t.id}"><c:out value="${t.name}"/></a></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
