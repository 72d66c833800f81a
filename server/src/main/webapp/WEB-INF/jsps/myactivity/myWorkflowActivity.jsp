<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>My activity on <c:out value="${workflow.name}"/></h1>
<p><a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${workflow.id}">Back to the process</a>
 | <a href="${ctx}/tasks/myactivity/MyActivityTasks/viewMyWorkflowActivity?workflowId=${workflow.id}">Refresh</a></p>
<table>
  <tr><th>Request</th><th>Request status</th><th>Build life</th><th>Stamp</th><th>Process status</th><th>Started</th><th>Duration</th></tr>
  <c:forEach var="a" items="${activityPage.items}">
  <tr>
    <td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${a.requestId}"><c:out value="${a.requestId}"/></a></td>
    <td><c:out value="${a.requestStatus}"/></td>
    <td><c:if test="${not empty a.buildLifeId}"><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${a.buildLifeId}"><c:out value="${a.buildLifeId}"/></a></c:if></td>
    <td><c:out value="${a.stamp}"/></td>
    <td><c:if test="${not empty a.workflowCaseId}"><a href="${ctx}/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=${a.workflowCaseId}"><c:out value="${a.workflowStatus}"/></a></c:if></td>
    <td><fmt:formatDate value="${a.startDate}" type="both"/></td>
    <td><c:out value="${a.duration}"/></td>
  </tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
