<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Restart job <c:out value="${jobTrace.name}"/> of <c:out value="${workflow_case.name}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/restartRunningWorkflowJob">
  <input type="hidden" name="workflow_case_id" value="${workflow_case.id}"><input type="hidden" name="job_trace_id" value="${jobTrace.id}">
  <p><label><input type="radio" name="agentSelection" value="existing" checked> On the same agent, from step</label>
    <select name="restartStepIndex"><c:forEach var="st" items="${jobTrace.stepTraceArray}" varStatus="s"><option value="${s.index}"><c:out value="${s.index + 1}. ${st.name} (${st.status})"/></option></c:forEach></select>
    <ub:message field="restartStepIndex" cssClass="error"/></p>
  <p><label><input type="radio" name="agentSelection" value="new"> From the start, on a newly chosen agent</label> <ub:message field="agentSelection" cssClass="error"/></p>
  <p><input type="submit" value="Restart"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}" target="_top">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
