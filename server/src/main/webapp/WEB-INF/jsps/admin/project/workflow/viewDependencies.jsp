<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.status.StatusFactory, com.torrotix.ubuild.domain.profile.BuildProfile, com.torrotix.ubuild.domain.profile.DependencyTriggerType" %>
<c:set var="wfTasks" value="${ctx}/tasks/admin/project/workflow/WorkflowTasks"/>
<c:set var="profile" value="${workflow.buildProfile}"/>
<c:set var="dep" value="${buildProfileDependency}"/>
<h1>Dependencies of <c:out value="${workflow.name}"/></h1>
<c:choose>
<c:when test="${not empty dep}">
<%
    request.setAttribute("statuses", StatusFactory.getInstance().restoreAll());
    request.setAttribute("triggerTypes", DependencyTriggerType.values());
%>
<h2>On <c:out value="${dep.dependencyName}"/></h2>
<form method="post" action="${wfTasks}/saveDependency"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Status <select name="statusId"><option value="">(any)</option><c:forEach var="s" items="${statuses}"><option value="${s.id}" ${s.id == dep.status.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label></p>
  <p>Stamps: <c:forEach var="v" items="${dep.stampValues}"><input type="text" name="stampValue" value="<c:out value='${v}'/>"> </c:forEach><input type="text" name="stampValue"></p>
  <p>Labels: <c:forEach var="v" items="${dep.labelValues}"><input type="text" name="labelValue" value="<c:out value='${v}'/>"> </c:forEach><input type="text" name="labelValue"></p>
  <c:if test="${dep.dependency['class'].simpleName != 'CodestationProject'}">
  <p><label>Build condition <select name="buildCondition"><c:forEach var="t" items="${triggerTypes}"><option value="${t.id}" ${t == dep.triggerType ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select></label> <ub:message field="buildCondition" cssClass="error"/></p>
  <p>Pull: <label><input type="checkbox" name="usingExistingOnFail" value="true" ${dep.usingExistingOnFail ? 'checked' : ''}> use an existing build on failure</label>
     <label><input type="checkbox" name="alwaysForce" value="true" ${dep.alwaysForce ? 'checked' : ''}> always force</label>
     <label><input type="checkbox" name="cascadeForce" value="true" ${dep.cascadeForce ? 'checked' : ''}> cascade force</label></p>
  <p>Push: <label><input type="checkbox" name="usingStampOnPush" value="true" ${dep.usingStampOnPush ? 'checked' : ''}> use the stamp</label>
     <label><input type="checkbox" name="ignoreIfNotFound_push" value="true" ${dep.ignoreIfNotFound ? 'checked' : ''}> ignore if not found</label>
     Use existing: <label><input type="checkbox" name="ignoreIfNotFound_useExisting" value="true" ${dep.ignoreIfNotFound ? 'checked' : ''}> ignore if not found</label></p>
  </c:if>
  <h3>Artifacts</h3>
  <c:forEach var="as" items="${dep.dependency.artifactSetArray}">
  <p><label><input type="checkbox" name="artifactSetId" value="${as.id}" ${empty dep.getSetDirs(as) ? '' : 'checked'}> <c:out value="${as.name}"/></label>
     into <input type="text" name="as${as.id}:dir" value="<c:out value='${dep.getSetDirs(as)[0]}'/>">
     <label><input type="checkbox" name="${as.id}:trans" value="true" ${dep.isSetTransitive(as) ? 'checked' : ''}> transitive</label></p>
  </c:forEach>
  <p><ub:message field="retrieval" cssClass="error"/> <ub:message field="error" cssClass="error"/> <input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${wfTasks}/cancelDependency?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${wfTasks}/editDependency?workflowId=${workflow.id}&amp;buildProfileDependencyId=${dep.id}">Edit</a></c:otherwise>
</c:choose> | <a href="${wfTasks}/viewDependencies?workflowId=${workflow.id}">All dependencies</a></p>
</c:when>
<c:when test="${show_project_list == 'true'}">
<%@ page import="com.torrotix.codestation2.domain.project.CodestationProjectFactory, com.torrotix.ubuild.domain.persistent.Handle, com.torrotix.ubuild.domain.persistent.Persistent" %>
<h2>Depend on</h2>
<form method="post" action="${wfTasks}/newDependency">
  <input type="hidden" name="cid" value="${cid}">
  <p><select name="projectHandle">
  <% for (Object p : CodestationProjectFactory.getInstance().restoreAllActive()) { request.setAttribute("p", p); %>
    <option value="<%= Handle.doHandle2String(Handle.valueOf((Persistent) p)) %>"><c:out value="${p.name}"/></option>
  <% } %>
  </select> <ub:message field="projectHandle" cssClass="error"/> <ub:message field="error" cssClass="error"/></p>
  <p><input type="submit" value="Next"> <a href="${wfTasks}/viewDependencies?workflowId=${workflow.id}">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<% request.setAttribute("conflictStrats", BuildProfile.ConflictStratEnum.getEnumTypes()); %>
<form method="post" action="${wfTasks}/saveConflictStrat"><fieldset ${editConflict ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label>On conflicting versions <select name="conflictStrat"><c:forEach var="s" items="${conflictStrats}"><option ${s == profile.dependencyConflictStrategy ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label>
     <label><input type="checkbox" name="triggerOnlyDependencies" value="true" ${profile.triggerOnlyDependencies ? 'checked' : ''}> Only trigger dependencies</label>
     <input type="submit" value="Save"> <ub:message field="conflictStrat" cssClass="error"/></p>
</fieldset></form>
<p><c:choose>
<c:when test="${editConflict}"><a href="${wfTasks}/cancelConflictStrat?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${wfTasks}/editConflictStrat?workflowId=${workflow.id}">Change</a></c:otherwise>
</c:choose></p>
<table>
  <tr><th>Dependency</th><th>Condition</th><th>Status</th><th>Stamps</th><th>Labels</th><th></th></tr>
  <c:forEach var="d" items="${profile.dependencyArray}">
  <c:set var="q" value="workflowId=${workflow.id}&amp;buildProfileDependencyId=${d.id}"/>
  <tr><td><a href="${wfTasks}/viewDependency?${q}"><c:out value="${d.dependencyName}"/></a></td><td><c:out value="${d.triggerType.name}"/></td><td><c:out value="${d.status.name}"/></td>
      <td><c:forEach var="v" items="${d.stampValues}"><c:out value="${v} "/></c:forEach></td><td><c:forEach var="v" items="${d.labelValues}"><c:out value="${v} "/></c:forEach></td>
      <td><a href="${wfTasks}/removeDependency?${q}">Remove</a></td></tr>
  </c:forEach>
</table>
<p><a href="${wfTasks}/selectDependencyProject?workflowId=${workflow.id}">Add a dependency</a>
 | <a href="${ctx}/tasks/admin/project/ImportExportTasks/viewImportDependencyForm?projectId=${workflow.project.id}&amp;workflowId=${workflow.id}">Import</a>
 | <a href="${wfTasks}/viewWorkflow?workflowId=${workflow.id}">Back to the process</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
