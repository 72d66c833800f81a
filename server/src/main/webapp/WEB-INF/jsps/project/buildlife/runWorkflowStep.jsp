<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Run a process on build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/runNonOriginatingWorkflowStep1">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}">
  <p><label>Process <select name="workflowId"><c:forEach var="w" items="${requestScope.key_secondary_workflows}"><option value="${w.id}"><c:out value="${w.name}"/></option></c:forEach></select></label>
    <ub:message field="workflowId" cssClass="error"/></p>
  <c:if test="${empty requestScope.key_secondary_workflows}"><p>No secondary process of this project may be run by you.</p></c:if>
  <p><input type="submit" value="Next"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}" target="_top">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
