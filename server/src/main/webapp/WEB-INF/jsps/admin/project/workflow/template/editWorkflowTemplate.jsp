<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="wtTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<c:set var="isNew" value="${empty workflowTemplate}"/>
<h1><c:out value="${isNew ? 'New process template' : 'Process template '}"/><c:out value="${workflowTemplate.name}"/></h1>
<form method="post" action="${wtTasks}/saveWorkflowTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${isNew ? param.name : workflowTemplate.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${isNew ? param.description : workflowTemplate.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <c:if test="${isNew}">
  <p><label><input type="checkbox" name="isOriginating" value="true" ${empty param.name || isOriginating ? 'checked' : ''}> Build process (else a secondary process)</label></p>
  <%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %>
  </c:if>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${wtTasks}/cancelWorkflowTemplate"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
