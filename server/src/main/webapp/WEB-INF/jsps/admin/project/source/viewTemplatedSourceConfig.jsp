<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="scTasks" value="${ctx}/tasks/admin/project/source/SourceConfigTasks"/>
<h1>Source <c:out value="${sourceConfig.name}"/> of <c:out value="${workflow.name}"/></h1>
<p>Template <c:out value="${sourceConfigTemplate.name}"/></p>
<form method="post" action="${scTasks}/saveTemplatedSourceConfig"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="workflowId" value="${workflow.id}">
  <input type="hidden" name="sourceConfigTemplateId" value="${sourceConfigTemplate.id}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? sourceConfig.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Repository <select name="repositoryId"><c:forEach var="r" items="${repository_list}">
    <option value="${r.id}" ${r.id == sourceConfig.repository.id ? 'selected' : ''}><c:out value="${r.name}"/></option></c:forEach></select></label> <ub:message field="repositoryId" cssClass="error"/></p>
  <c:set var="propertyTemplates" value="${sourceConfigTemplate.propertyList}"/>
  <c:set var="propertyHolder" value="${sourceConfig}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/templatePropertyInputs.jspf" %>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:if test="${mode != 'edit'}"><a href="${scTasks}/editOrCreateTemplatedSourceConfig?cid=${cid}&amp;workflowId=${workflow.id}&amp;sourceConfigId=${sourceConfig.id}">Edit</a> | </c:if>
<a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflow?workflowId=${workflow.id}">Back to the process</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
