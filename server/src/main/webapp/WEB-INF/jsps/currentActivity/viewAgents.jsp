<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.dashboard.DashboardFactory, com.torrotix.ubuild.services.jobs.JobStatusEnum" %>
<% request.setAttribute("runningJobs", DashboardFactory.getInstance().getActiveJobsByStatus(JobStatusEnum.RUNNING, null)); %>
<h1>Agent activity</h1>
<%@ include file="/WEB-INF/jsps/currentActivity/tabs.jspf" %>
<c:set var="ps" value="${requestScope.activityPage}"/>
<table>
  <tr><th>Agent</th><th>Host</th><th>Maximum jobs</th><th>Running jobs</th></tr>
  <c:forEach var="agent" items="${ps.items}">
  <tr><td><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}"><c:out value="${agent.name}"/></a></td>
      <td><c:out value="${agent.hostname}"/></td><td><c:out value="${agent.maxJobs}"/></td>
      <td><c:forEach var="job" items="${runningJobs}"><c:if test="${job.agentName == agent.name}">
        <a href="${ctx}/tasks/jobs/JobTasks/viewJobTrace?job_trace_id=${job.jobTraceId}"><c:out value="${job.projectName} - ${job.workflowName} - ${job.jobName}"/></a> (<c:out value="${job.lastStepName}"/>, <c:out value="${job.durationStr}"/>)<br></c:if></c:forEach></td></tr>
  </c:forEach>
</table>
<p><c:if test="${!ps.first}"><a href="${ctx}/tasks/currentactivity/CurrentActivityTasks/viewAgents?activityPageIndex=${ps.index - 1}">Previous</a></c:if>
<c:if test="${ps.count > 0 && !ps.last}"><a href="${ctx}/tasks/currentactivity/CurrentActivityTasks/viewAgents?activityPageIndex=${ps.index + 1}">Next</a></c:if></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
