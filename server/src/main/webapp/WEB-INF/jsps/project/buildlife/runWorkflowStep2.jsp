<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Run <c:out value="${workflow.name}"/> on build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/runNonOriginatingWorkflowStep2">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}"><input type="hidden" name="workflowId" value="${workflow.id}">
  <%@ include file="/WEB-INF/jsps/project/buildlife/delayFields.jspf" %>
  <p><input type="submit" value="Next"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}" target="_top">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
