<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory" %>
<% request.setAttribute("artifactSets", ArtifactSetFactory.getInstance().restoreAll()); %>
<c:set var="wtTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<c:set var="q" value="workflowTemplateId=${workflowTemplate.id}"/>
<h1>Artifacts of <c:out value="${workflowTemplate.name}"/></h1>
<table>
  <tr><th>Artifact set</th><th>Base directory</th><th>Include</th><th>Exclude</th><th></th></tr>
  <c:forEach var="a" items="${workflowTemplate.artifactDeliverPatterns}">
  <tr><td><c:out value="${a.artifactSet.name}"/></td><td><c:out value="${a.baseDirectory}"/></td><td><c:out value="${a.artifactPatternsString}"/></td><td><c:out value="${a.artifactExcludePatternsString}"/></td>
      <td><a href="${wtTasks}/editArtifactConfig?${q}&amp;artifactConfigId=${a.id}">Edit</a> <a href="${wtTasks}/removeArtifactConfig?${q}&amp;artifactConfigId=${a.id}">Remove</a></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${wtTasks}/saveArtifactConfig">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="workflowTemplateId" value="${workflowTemplate.id}">
  <p><label>Artifact set <select name="artifactSetId"><c:forEach var="s" items="${artifactSets}"><option value="${s.id}" ${s.id == artifactConfig.artifactSet.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label> <ub:message field="configName" cssClass="error"/></p>
  <p><label>Base directory <input type="text" name="baseDir" value="<c:out value='${artifactConfig.baseDirectory}'/>"></label> <ub:message field="baseDir" cssClass="error"/></p>
  <p><label>Include, one pattern a line<br><textarea name="artifactPatterns" rows="4" cols="60"><c:out value="${artifactConfig.artifactPatternsString}"/></textarea></label> <ub:message field="artifactPatterns" cssClass="error"/></p>
  <p><label>Exclude<br><textarea name="artifactExcludePatterns" rows="3" cols="60"><c:out value="${artifactConfig.artifactExcludePatternsString}"/></textarea></label></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${wtTasks}/cancelArtifactConfig"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise><p><a href="${wtTasks}/newArtifactConfig?${q}">Add artifacts</a> | <a href="${wtTasks}/viewWorkflowTemplate?${q}">Back to the template</a></p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
