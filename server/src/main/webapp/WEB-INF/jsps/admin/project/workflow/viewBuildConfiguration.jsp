<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="wfTasks" value="${ctx}/tasks/admin/project/workflow/WorkflowTasks"/>
<c:set var="bc" value="${buildConfiguration}"/>
<c:set var="q" value="workflowId=${workflow.id}&amp;buildConfigurationId=${bc.id}"/>
<h1>Build configuration <c:out value="${bc.name}"/> of <c:out value="${workflow.name}"/></h1>
<form method="post" action="${wfTasks}/saveBuildConfiguration"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="workflowId" value="${workflow.id}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty name ? bc.name : name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty description ? bc.description : description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <c:set var="propertyTemplates" value="${buildConfigurationProperties}"/>
  <c:set var="propertyValueMap" value="${buildConfigurationConfiguredProperties}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/templatePropertyInputs.jspf" %>
  <c:forEach var="e" items="${buildConfigurationExpiringProperties}"><p class="error"><c:out value="${e.key} = ${e.value}"/> <ub:message field="property:${e.key}"/></p></c:forEach>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${wfTasks}/cancelBuildConfiguration?cid=${cid}&amp;workflowId=${workflow.id}">Cancel</a></c:when>
<c:otherwise><a href="${wfTasks}/editBuildConfiguration?${q}">Edit</a>
 | <a href="${wfTasks}/${bc.inactive ? 'activateBuildConfiguration' : 'inactivateBuildConfiguration'}?${q}">${bc.inactive ? 'Activate' : 'Deactivate'}</a>
 | <a href="${wfTasks}/deleteBuildConfiguration?${q}">Delete</a></c:otherwise>
</c:choose></p>
<h2>Build configurations</h2>
<ul><c:forEach var="o" items="${workflow.buildProfile.buildConfigurations}">
  <li><a href="${wfTasks}/viewBuildConfiguration?workflowId=${workflow.id}&amp;buildConfigurationId=${o.id}"><c:out value="${o.name}"/></a>${o.inactive ? ' (inactive)' : ''}</li></c:forEach></ul>
<p><a href="${wfTasks}/newBuildConfiguration?workflowId=${workflow.id}">New build configuration</a>
 | <a href="${wfTasks}/viewWorkflow?workflowId=${workflow.id}">Back to the process</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
