<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/schedules/ScheduleTasks"/>
<h1>Schedules</h1>
<table>
  <tr><th>Name</th><th>Description</th><th>Active</th><th>Next run</th><th>Used by</th><th></th></tr>
  <c:forEach var="s" items="${scheduleList}">
  <tr><td><a href="${tasks}/viewSchedule?scheduleId=${s.id}"><c:out value="${s.name}"/></a></td><td><c:out value="${s.description}"/></td><td>${s.active}</td>
      <td><fmt:formatDate value="${s.nextOccurrence}" type="both"/></td><td><c:out value="${s.schedulablesDescription}"/></td>
      <td><a href="${tasks}/editSchedule?scheduleId=${s.id}">Edit</a>
          <a href="${tasks}/${s.active ? 'deactivateSchedule' : 'reactivateSchedule'}?scheduleId=${s.id}">${s.active ? 'Deactivate' : 'Activate'}</a>
          <a href="${tasks}/deleteSchedule?scheduleId=${s.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/viewTypes">New schedule</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
