<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Restart <c:out value="${workflow_case.name}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/restartWorkflow">
  <input type="hidden" name="workflow_case_id" value="${workflow_case.id}">
  <p>Choose the jobs to restart and the step each starts at; with none chosen, the process restarts as its definition says.</p>
  <table>
    <tr><th></th><th>Job</th><th>Status</th><th>Restart at step</th></tr>
    <c:forEach var="job" items="${workflow_case.jobTraceArray}">
    <tr><td><input type="checkbox" name="restartJobId" value="${job.id}"></td><td><c:out value="${job.name}"/></td><td><c:out value="${job.status}"/></td>
        <td><select name="restartStepIndex_${job.id}"><c:forEach var="st" items="${job.stepTraceArray}" varStatus="s"><option value="${s.index}"><c:out value="${s.index + 1}. ${st.name} (${st.status})"/></option></c:forEach></select></td></tr>
    </c:forEach>
  </table>
  <p><ub:message field="restartSelection" cssClass="error"/></p>
  <p><input type="submit" value="Restart"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}" target="_top">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
