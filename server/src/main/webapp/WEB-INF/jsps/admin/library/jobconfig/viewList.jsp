<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks"/>
<h1>Jobs</h1>
<table>
  <tr><th>Name</th><th>Description</th><th></th></tr>
  <c:forEach var="job" items="${jobConfigList}">
  <tr><td><a href="${tasks}/viewJobConfig?jobConfigId=${job.id}"><c:out value="${job.name}"/></a></td><td><c:out value="${job.description}"/></td>
      <td><a href="${tasks}/duplicateJobConfig?jobConfigId=${job.id}">Copy</a> <a href="${tasks}/deleteJobConfig?jobConfigId=${job.id}">Delete</a>
          <a href="${tasks}/viewSecurity?jobConfigId=${job.id}">Security</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newJobConfig">New job</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
