<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ page import="com.torrotix.ubuild.domain.schedule.ScheduleFactory, com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTriggerConditionEnum" %>
<c:set var="wfTasks" value="${ctx}/tasks/admin/project/workflow/WorkflowTasks"/>
<c:set var="tp" value="com.torrotix.ubuild.domain.trigger."/>
<h1>Triggers of <c:out value="${workflow.name}"/></h1>
<c:choose>
<c:when test="${selectType}">
<form method="post" action="${wfTasks}/newTrigger">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Kind <select name="triggerType">
  <c:choose>
  <c:when test="${workflow.originating}">
    <option value="${tp}scheduled.ScheduledTrigger">Scheduled</option>
    <option value="${tp}remoterequest.repository.RepositoryRequestTrigger">Repository commit</option>
  </c:when>
  <c:otherwise>
    <option value="${tp}scheduled.workflow.ScheduledRunWorkflowTrigger">Scheduled</option>
    <option value="${tp}remoterequest.repository.workflow.RepositoryRequestRunWorkflowTrigger">Repository commit</option>
    <option value="${tp}postprocess.PostProcessTrigger">After another process</option>
  </c:otherwise>
  </c:choose></select></label> <ub:message field="triggerType" cssClass="error"/> <input type="submit" value="Next"></p>
</form>
</c:when>
<c:when test="${not empty trigger}">
<%
    request.setAttribute("schedules", ScheduleFactory.getInstance().restoreAll());
    request.setAttribute("conditions", PostProcessTriggerConditionEnum.values());
%>
<c:set var="kind" value="${trigger['class'].simpleName}"/>
<form method="post" action="${wfTasks}/saveTrigger"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${trigger.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label><input type="checkbox" name="enabled" value="true" ${trigger.enabled || empty trigger.name ? 'checked' : ''}> Enabled</label>
     <label><input type="checkbox" name="forced" value="true" ${trigger.forced ? 'checked' : ''}> Force a build</label>
     <label>Priority <select name="priority"><option value="1" ${trigger.priority.id == 1 ? 'selected' : ''}>High</option>
       <option value="0" ${empty trigger.priority || trigger.priority.id == 0 ? 'selected' : ''}>Normal</option><option value="-1" ${trigger.priority.id == -1 ? 'selected' : ''}>Low</option></select></label></p>
  <c:if test="${fn:startsWith(kind, 'Scheduled')}">
  <p><label>Schedule <select name="scheduleId"><c:forEach var="s" items="${schedules}"><option value="${s.id}" ${s.id == trigger.schedule.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label> <ub:message field="scheduleId" cssClass="error"/></p>
  </c:if>
  <c:if test="${fn:contains(kind, 'RunWorkflow')}">
  <p><label>Build life script <input type="text" name="scheduleBuildLifeScript" value="<c:out value='${trigger.script}'/>"></label> <ub:message field="scheduleBuildLifeScript" cssClass="error"/></p>
  </c:if>
  <c:if test="${kind == 'PostProcessTrigger'}">
  <p><label>After process <select name="triggerSecondaryProcessId"><c:forEach var="w" items="${workflow.project.workflowArray}"><option value="${w.id}" ${w.id == trigger.secondaryProcess.id ? 'selected' : ''}><c:out value="${w.name}"/></option></c:forEach></select></label>
     <label>when <select name="condition"><c:forEach var="cd" items="${conditions}"><option value="${cd}" ${cd == trigger.condition ? 'selected' : ''}><c:out value="${cd.name}"/></option></c:forEach></select></label>
     <ub:message field="triggerSecondaryProcessId" cssClass="error"/> <ub:message field="condition" cssClass="error"/></p>
  </c:if>
  <c:if test="${fn:startsWith(kind, 'RepositoryRequest') && not empty trigger.triggerCode}"><p>Trigger code: <c:out value="${trigger.triggerCode.code}"/></p></c:if>
  <c:set var="propertyValueMap" value="${trigger.properties}"/>
  <c:forEach var="rp" items="${kind == 'PostProcessTrigger' ? trigger.secondaryProcess.requestPropertyList : workflow.requestPropertyList}">
    <c:if test="${rp.userMayOverride}"><c:set var="propertyTemplates" value="${[rp]}"/><%@ include file="/WEB-INF/jsps/admin/project/templatePropertyInputs.jspf" %></c:if>
  </c:forEach>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${wfTasks}/cancelTrigger?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${wfTasks}/editTrigger?cid=${cid}&amp;triggerId=${trigger.id}">Edit</a></c:otherwise>
</c:choose> | <a href="${wfTasks}/viewTriggers?workflowId=${workflow.id}">All triggers</a></p>
</c:when>
<c:otherwise>
<table>
  <tr><th>Name</th><th>Kind</th><th>Enabled</th><th></th></tr>
  <c:forEach var="t" items="${workflow.triggerArray}">
  <c:set var="q" value="workflowId=${workflow.id}&amp;triggerId=${t.id}"/>
  <tr><td><a href="${wfTasks}/viewTrigger?${q}"><c:out value="${t.name}"/></a></td><td><c:out value="${t['class'].simpleName}"/></td><td>${t.enabled}</td>
      <td><a href="${wfTasks}/${t.enabled ? 'disableTrigger' : 'enableTrigger'}?${q}">${t.enabled ? 'Disable' : 'Enable'}</a> <a href="${wfTasks}/deleteTrigger?${q}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${wfTasks}/viewTriggerTypes?workflowId=${workflow.id}">New trigger</a>
 | Repository triggers: <a href="${wfTasks}/setIgnoringRepositoryTrigger?workflowId=${workflow.id}&amp;ignoringRepositoryTrigger=true">ignore</a>
   <a href="${wfTasks}/setIgnoringRepositoryTrigger?workflowId=${workflow.id}&amp;ignoringRepositoryTrigger=false">obey</a>
 | <a href="${wfTasks}/viewWorkflow?workflowId=${workflow.id}">Back to the process</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
