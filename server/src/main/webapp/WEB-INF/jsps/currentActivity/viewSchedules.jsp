<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.schedule.ScheduleFactory" %>
<% request.setAttribute("schedules", ScheduleFactory.getInstance().restoreAll()); %>
<h1>Schedules</h1>
<%@ include file="/WEB-INF/jsps/currentActivity/tabs.jspf" %>
<table>
  <tr><th>Schedule</th><th>Active</th><th>Next run</th><th>Scheduled</th></tr>
  <c:forEach var="s" items="${schedules}">
  <tr><td><c:out value="${s.name}"/></td><td><c:out value="${s.active}"/></td><td><fmt:formatDate value="${s.nextOccurrence}" type="both"/></td>
      <td><c:out value="${s.schedulablesDescription}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
