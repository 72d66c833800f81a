<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Stamps</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<table>
  <tr><th>Stamp</th><th>Date</th><th>Process</th><th>Job</th></tr>
  <c:forEach var="s" items="${requestScope.key_stamp_array}">
  <tr><td><c:out value="${s.stampValue}"/></td><td><fmt:formatDate value="${s.stampDate}" type="both"/></td><td><c:out value="${s.workflowName}"/></td>
      <td><c:if test="${not empty s.jobTraceId}"><a href="${ctx}/tasks/jobs/JobTasks/viewJobTrace?job_trace_id=${s.jobTraceId}"><c:out value="${s.jobTraceId}"/></a></c:if></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewAddStamp?buildLifeId=${buildLife.id}">Add a stamp</a> | <a href="${ctx}/tasks/project/BuildLifeTasks/viewAssignLabel?buildLifeId=${buildLife.id}">Assign a label</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
