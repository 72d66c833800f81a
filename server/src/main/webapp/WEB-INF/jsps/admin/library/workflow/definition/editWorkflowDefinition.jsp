<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/workflow/WorkflowDefinitionTasks"/>
<c:set var="sel" value="${selectedWorkflowDefinitionJobConfig}"/>
<h1>Edit the jobs of process template <c:out value="${workflowTemplate.name}"/></h1>
<ub:message field="workflowDef" cssClass="error"/>
<c:set var="editing" value="${true}"/>
<%@ include file="/WEB-INF/jsps/admin/library/workflow/jobTable.jspf" %>
<p><a href="${tasks}/insertRootJobConfig?cid=${cid}&amp;workflowTemplateId=${workflowTemplate.id}">Add a first job</a>
 | <a href="${tasks}/insertEndJobConfig?cid=${cid}&amp;workflowTemplateId=${workflowTemplate.id}">Add a last job</a>
 | <a href="${tasks}/viewWorkflowHelp" target="_blank">Help</a></p>
<c:choose>
<c:when test="${displayInsertRootJobForm}"><c:set var="action" value="insertRootJobConfig"/><c:set var="title" value="New first job"/></c:when>
<c:when test="${displayInsertEndJobForm}"><c:set var="action" value="insertEndJobConfig"/><c:set var="title" value="New last job"/></c:when>
<c:when test="${displayAddJobForm}"><c:set var="action" value="insertJobConfigAfter"/><c:set var="title" value="New job after ${sel.name}"/></c:when>
<c:when test="${displayInsertJobForm}"><c:set var="action" value="insertJobConfigBefore"/><c:set var="title" value="New job before ${sel.name}"/></c:when>
<c:when test="${displaySplitJobForm}"><c:set var="action" value="splitJobConfig"/><c:set var="title" value="New job beside ${sel.name}"/><c:set var="noCleanup" value="${true}"/></c:when>
</c:choose>
<c:if test="${not empty action}">
<h2><c:out value="${title}"/></h2>
<form method="post" action="${tasks}/${action}">
  <input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <c:if test="${not empty sel}"><input type="hidden" name="selectedWorkflowDefinitionJobConfigId" value="${sel.id}"></c:if>
  <p><label>Job <select name="jobConfigId">
    <c:forEach var="job" items="${jobConfigList}"><option value="${job.id}" ${job.id == jobConfigId ? 'selected' : ''}><c:out value="${job.name}"/></option></c:forEach>
  </select></label> <ub:message field="jobConfigId" cssClass="error"/></p>
  <c:set var="sel" value="${null}"/>
  <%@ include file="/WEB-INF/jsps/admin/library/workflow/definition/jobFields.jspf" %>
  <p><input type="submit" value="Add"></p>
</form>
</c:if>
<c:if test="${displayJobConfigForm and not empty sel}">
<h2>Job <c:out value="${sel.name}"/></h2>
<form method="post" action="${tasks}/saveJobConfig">
  <input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <input type="hidden" name="selectedWorkflowDefinitionJobConfigId" value="${sel.id}">
  <%@ include file="/WEB-INF/jsps/admin/library/workflow/definition/jobFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</form>
</c:if>
<c:if test="${displayIterateJobForm and not empty sel}">
<h2>Iterations of job <c:out value="${sel.name}"/></h2>
<form method="post" action="${tasks}/saveJobIterationPlan">
  <input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <input type="hidden" name="selectedWorkflowDefinitionJobConfigId" value="${sel.id}">
  <p>Run <label><input type="radio" name="iterationType" value="Fixed" ${empty iterationType or iterationType == 'Fixed' ? 'checked' : ''}> a fixed number of times:</label>
     <input type="text" name="iterations" value="<c:out value='${iterations}'/>"> <ub:message field="iterations" cssClass="error"/></p>
  <p><label><input type="radio" name="iterationType" value="AgentPool" ${iterationType == 'AgentPool' ? 'checked' : ''}> once on each agent of the pool</label>
     <label><input type="checkbox" name="requireAllAgents" value="true" ${requireAllAgents == true or requireAllAgents == 'true' ? 'checked' : ''}> all agents must be online</label></p>
  <p><label><input type="radio" name="iterationType" value="Property" ${iterationType == 'Property' ? 'checked' : ''}> once for each value of the property</label>
     <input type="text" name="propertyName" value="<c:out value='${propertyName}'/>"> <ub:message field="propertyName" cssClass="error"/></p>
  <ub:message field="iterationType" cssClass="error"/>
  <p><label><input type="checkbox" name="runningOnUniqueAgents" value="true" ${runningOnUniqueAgents == true or runningOnUniqueAgents == 'true' ? 'checked' : ''}> each iteration on another agent</label></p>
  <p><label><input type="checkbox" name="isParallel" value="true" ${isParallel == true or isParallel == 'true' ? 'checked' : ''}> in parallel</label>,
     <label>at most <input type="text" name="maxParallelJobs" value="<c:out value='${maxParallelJobs}'/>"> at once (-1: no limit)</label> <ub:message field="maxParallelJobs" cssClass="error"/></p>
  <p><input type="submit" value="Save"> <c:if test="${showRemoveButton}"><input type="submit" name="removeJobIteration" value="Stop iterating"></c:if></p>
</form>
</c:if>
<c:if test="${displayIterationPropsForm and not empty sel}">
<c:set var="plan" value="${sel.jobIterationPlan}"/>
<c:set var="names" value="${plan.propertyNames}"/>
<c:set var="rows" value="${plan.iterations > plan.maxIterationWithNameOrProperties ? plan.iterations : plan.maxIterationWithNameOrProperties}"/>
<c:set var="newProp" value="${fn:length(names)}"/>
<h2>Iteration properties of job <c:out value="${sel.name}"/></h2>
<%-- The last column adds a property; left unnamed, its fields are not sent (a property needs a name). --%>
<form method="post" action="${tasks}/saveJobConfigIterationProps" onsubmit="if (!this.elements['prop-name:${newProp}'].value) { var l = this.querySelectorAll('.newProp'); for (var i = 0; i < l.length; i++) { l[i].disabled = true; } }">
  <input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <input type="hidden" name="selectedWorkflowDefinitionJobConfigId" value="${sel.id}">
  <table>
    <tr><th>Iteration</th><th>Name</th>
      <c:forEach var="n" items="${names}" varStatus="p"><th><input type="text" name="prop-name:${p.index}" value="<c:out value='${n}'/>"></th></c:forEach>
      <th><input type="text" class="newProp" name="prop-name:${newProp}"></th></tr>
    <c:forEach var="i" begin="1" end="${rows < 1 ? 1 : rows}">
    <tr><td>${i}</td><td><input type="text" name="iteration-name:${i}" value="<c:out value='${plan.getIterationName(i)}'/>"></td>
      <c:forEach var="n" items="${names}" varStatus="p"><td><input type="text" name="prop-value:${i}:${p.index}" value="<c:out value='${plan.getIterationProperty(i, n).value}'/>"></td></c:forEach>
      <td><input type="text" class="newProp" name="prop-value:${i}:${newProp}"></td></tr>
    </c:forEach>
  </table>
  <p><input type="submit" value="Save"></p>
</form>
</c:if>
<form method="post" action="${tasks}/saveWorkflowDefinition"><input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}"><input type="submit" value="Done"></form>
<form method="post" action="${tasks}/cancelWorkflowDefinition"><input type="hidden" name="cid" value="${cid}"><input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
