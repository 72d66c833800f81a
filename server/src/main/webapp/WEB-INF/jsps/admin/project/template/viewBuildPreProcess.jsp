<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory" %>
<% request.setAttribute("preConditionScripts", StepPreConditionScriptFactory.getInstance().restoreAll()); %>
<c:set var="ptTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/>
<c:set var="pre" value="${projectTemplate.preProcessConfig}"/>
<h1>Pre-process of <c:out value="${projectTemplate.name}"/></h1>
<form method="post" action="${ptTasks}/saveBuildPreProcess"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label><input type="checkbox" name="shouldCleanup" value="true" ${pre.shouldCleanup ? 'checked' : ''}> Clean up the work directory</label></p>
  <p><label>Step pre-condition <select name="stepPreConditionScriptId"><option value="">(none)</option><c:forEach var="s" items="${preConditionScripts}">
    <option value="${s.id}" ${s.id == pre.stepPreConditionScript.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label></p>
  <p>Stamps: <c:forEach var="v" items="${pre.stampValues}"><input type="text" name="stampValue" value="<c:out value='${v}'/>"> </c:forEach><input type="text" name="stampValue"></p>
  <p>Labels: <c:forEach var="v" items="${pre.labelValues}"><input type="text" name="labelValue" value="<c:out value='${v}'/>"> </c:forEach><input type="text" name="labelValue"></p>
  <p><label>Agent pool <select name="agentPoolId"><option value="">(by agent property)</option><c:forEach var="ap" items="${agentPoolList}">
    <option value="pool_${ap.id}" ${ap.name == pre.agentFilter.name ? 'selected' : ''}><c:out value="${ap.name}"/></option></c:forEach></select></label>
     <label>or agent property <input type="text" name="property" value="<c:out value='${pre.agentProp}'/>"></label> <ub:message field="agentPoolId" cssClass="error"/></p>
  <p><label>Quiet period (s) <input type="text" name="quietPeriodDuration" value="<c:out value='${pre.quietPeriod}'/>"></label> <ub:message field="quietPeriodDuration" cssClass="error"/></p>
  <p><label>Merge period (s) <input type="text" name="mergePeriodDuration" value="<c:out value='${pre.mergePeriod}'/>"></label> <ub:message field="mergePeriodDuration" cssClass="error"/></p>
  <p><label>Time-out (min) <input type="text" name="timeoutDuration" value="<c:out value='${pre.timeout}'/>"></label> <ub:message field="timeoutDuration" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${ptTasks}/cancelBuildPreProcess?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${ptTasks}/editBuildPreProcess?cid=${cid}">Edit</a> | <a href="${ptTasks}/viewProjectTemplate?projectTemplateId=${projectTemplate.id}">Back to the template</a></c:otherwise>
</c:choose></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
