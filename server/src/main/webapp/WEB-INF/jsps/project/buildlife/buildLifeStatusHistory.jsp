<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Statuses</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:if test="${not empty errorMsg}"><p class="error"><c:out value="${errorMsg}"/></p></c:if>
<table>
  <tr><th>Status</th><th>Assigned</th><th></th></tr>
  <c:forEach var="s" items="${buildLife.descendingStatusArray}" varStatus="v">
  <tr><td><c:out value="${s.status.name}"/></td><td><fmt:formatDate value="${s.dateAssigned}" type="both"/></td>
      <td><form method="post" action="${ctx}/tasks/project/BuildLifeTasks/deleteStatus"><input type="hidden" name="buildLifeId" value="${buildLife.id}"><input type="hidden" name="status_index" value="${v.index}"><input type="submit" value="Remove"></form></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewAddStatus?buildLifeId=${buildLife.id}">Add a status</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
