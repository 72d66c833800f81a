<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.Map, com.google.gson.GsonBuilder, com.google.gson.ToNumberPolicy, com.torrotix.ubuild.web.rest.currentactivity.CurrentActivityJSONRenderer" %>
<% request.setAttribute("locks", new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(new CurrentActivityJSONRenderer().agentDirLocksToJSON().toString(), Map.class)); %>
<h1>Working directories in use</h1>
<%@ include file="/WEB-INF/jsps/currentActivity/tabs.jspf" %>
<table>
  <tr><th>Agent</th><th>Directory</th><th>Held by</th><th></th></tr>
  <c:forEach var="d" items="${locks.workDirs}">
  <tr><td><c:out value="${d.agentName}"/></td><td><c:out value="${d.workDir}"/></td>
      <td><c:choose><c:when test="${d.isJobAcquired}">job <a href="${ctx}/tasks/jobs/JobTasks/viewJobTrace?job_trace_id=<fmt:formatNumber value='${d.acquirerId}' groupingUsed='false'/>"><fmt:formatNumber value="${d.acquirerId}" groupingUsed="false"/></a></c:when>
        <c:otherwise>process run <a href="${ctx}/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=<fmt:formatNumber value='${d.acquirerId}' groupingUsed='false'/>"><fmt:formatNumber value="${d.acquirerId}" groupingUsed="false"/></a></c:otherwise></c:choose></td>
      <td><c:if test="${locks.hasSystemAdmin}"><form method="post" action="${ctx}/tasks/currentactivity/CurrentActivityTasks/revokeAgentDirectory">
        <input type="hidden" name="agent_id" value="<fmt:formatNumber value='${d.agentId}' groupingUsed='false'/>"><input type="hidden" name="directory" value="<c:out value='${d.workDir}'/>"><input type="submit" value="Revoke"></form></c:if></td></tr>
  </c:forEach>
</table>
<c:if test="${empty locks.workDirs}"><p>No working directory is locked.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
