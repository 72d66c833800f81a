<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="wc" value="${requestScope.workflow_case}"/>
<h1>Process run <c:out value="${wc.id}"/> of <c:out value="${wc.projectAndWorkflowName}"/></h1>
<table>
  <tr><th>Status</th><td><c:out value="${wc.status}"/></td></tr>
  <tr><th>Started</th><td><fmt:formatDate value="${wc.startDate}" type="both"/></td></tr>
  <tr><th>Ended</th><td><fmt:formatDate value="${wc.endDate}" type="both"/></td></tr>
</table>
<h2>Jobs</h2>
<table>
  <tr><th>Job</th><th>Status</th><th>Agent</th><th>Started</th><th>Ended</th></tr>
  <c:forEach var="job" items="${wc.jobTraceArray}">
  <tr><td><c:out value="${job.name}"/></td><td><c:out value="${job.status}"/></td><td><c:out value="${job.agent.name}"/></td>
      <td><fmt:formatDate value="${job.startDate}" type="both"/></td><td><fmt:formatDate value="${job.endDate}" type="both"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
