<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.step.StepConfig, com.torrotix.ubuild.domain.step.StepConfigDefaults, com.torrotix.ubuild.web.util.StepConfigSnippetRegistry, com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory, com.torrotix.ubuild.domain.script.PostProcessScriptFactory" %>
<%-- The step form: this page posts the step's ids, its name, description and the settings every step has
     (StepConfigSnippetBase.saveGenericData); the included snippet page adds the fields of the step's own type. --%>
<%
    Object stepConfig = request.getAttribute("stepConfig");
    Class<?> stepConfigClass = (Class<?>) request.getAttribute("stepConfigClass");
    if (stepConfig != null || stepConfigClass != null) {
        request.setAttribute("snippetJsp", (stepConfig != null ? StepConfigSnippetRegistry.getSnippet(stepConfig)
                : StepConfigSnippetRegistry.getSnippet(stepConfigClass)).getSnippetJspPath());
    }
    if (stepConfig instanceof StepConfig) {
        // whole minutes, which StepConfigSnippetBase.saveGenericData parses back with Long.parseLong
        request.setAttribute("timeoutMinutes", ((StepConfig) stepConfig).getTimeout() / 60000);
    }
    request.setAttribute("stepDefaults", new StepConfigDefaults());
    request.setAttribute("preConditionScripts", StepPreConditionScriptFactory.getInstance().restoreAll());
    request.setAttribute("postProcessScripts", PostProcessScriptFactory.getInstance().restoreAll());
%>
<c:set var="tasks" value="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks"/>
<c:set var="isNew" value="${empty stepConfig or stepConfig['new']}"/>
<h1>Step <c:out value="${stepConfig.name}"/> of job <c:out value="${jobConfig.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveStep">
  <input type="hidden" name="jobConfigId" value="${jobConfig.id}">
  <c:choose>
  <c:when test="${!isNew}"><input type="hidden" name="stepConfigId" value="${stepConfig.id}"></c:when>
  <c:otherwise><input type="hidden" name="stepConfigClass" value="${stepConfigClass.name}"><input type="hidden" name="stepIndex" value="<c:out value='${stepIndex}'/>"></c:otherwise>
  </c:choose>
  <input type="hidden" name="snippet_method" value="saveMainTab">
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? stepConfig.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? stepConfig.description : param.description}'/>"></label></p>
  <c:if test="${not empty snippetJsp}"><jsp:include page="${snippetJsp}"/></c:if>
  <c:set var="runWhen" value="${empty stepConfig ? stepDefaults.preConditionScript : stepConfig.preConditionScript}"/>
  <p><label>Run when <select name="snippet_step_condition">
    <c:forEach var="script" items="${preConditionScripts}"><option value="${script.id}" ${script.id == runWhen.id ? 'selected' : ''}><c:out value="${script.name}"/></option></c:forEach>
  </select></label> <ub:message field="snippet_step_condition" cssClass="error"/></p>
  <p><label>Post-processing <select name="post_process_script_id"><option value="">(none)</option>
    <c:forEach var="script" items="${postProcessScripts}"><option value="${script.id}" ${script.id == stepConfig.postProcessScript.id ? 'selected' : ''}><c:out value="${script.name}"/></option></c:forEach>
  </select></label></p>
  <p><label>Timeout (minutes) <input type="text" name="timeout" value="<c:if test='${stepConfig.timeout > 0}'>${timeoutMinutes}</c:if>"></label> <ub:message field="timeout" cssClass="error"/></p>
  <p><label><input type="checkbox" name="is_active" value="true" ${isNew or stepConfig.active ? 'checked' : ''}> Active</label>
     <label><input type="checkbox" name="ignore_my_failures" value="true" ${stepConfig.ignoreMyFailures ? 'checked' : ''}> Ignore failures</label>
     <label><input type="checkbox" name="runInParallel" value="true" ${stepConfig.runInParallel ? 'checked' : ''}> Run in parallel</label>
     <label><input type="checkbox" name="runInPreflight" value="true" ${empty stepConfig or stepConfig.runInPreflight ? 'checked' : ''}> Run in preflight</label>
     <label><input type="checkbox" name="runInPreflightOnly" value="true" ${stepConfig.runInPreflightOnly ? 'checked' : ''}> Run only in preflight</label></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelStep?jobConfigId=${jobConfig.id}">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${stepConfig.description}"/></td></tr>
  <tr><th>Active</th><td>${stepConfig.active}</td></tr>
  <tr><th>Run when</th><td><c:out value="${stepConfig.preConditionScript.name}"/></td></tr>
  <tr><th>Post-processing</th><td><c:out value="${stepConfig.postProcessScript.name}"/></td></tr>
  <tr><th>Ignore failures</th><td>${stepConfig.ignoreMyFailures}</td></tr>
</table>
<p><a href="${tasks}/viewMain?jobConfigId=${jobConfig.id}">Back to the job</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
