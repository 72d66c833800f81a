<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New process for <c:out value="${project.name}"/>: choose a template</h1>
<form method="post" action="${ctx}/tasks/admin/project/workflow/WorkflowTasks/selectWorkflowTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="projectId" value="${project.id}">
  <input type="hidden" name="submitted" value="true">
  <c:set var="templates" value="${workflowType == 'Build' ? project.template.buildProcessTemplates : project.template.secondaryProcessTemplates}"/>
  <c:forEach var="t" items="${templates}">
  <p><label><input type="radio" name="workflowTemplateId" value="${t.id}"> <c:out value="${t.name}"/></label> <c:out value="${t.description}"/></p>
  </c:forEach>
  <c:if test="${empty templates}"><p>The project template has no process template of this kind.</p></c:if>
  <p><ub:message field="workflowTemplateId" cssClass="error"/></p>
  <p><input type="submit" value="Next"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
