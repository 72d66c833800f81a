<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/status/StatusTasks"/>
<h1>Statuses</h1>
<table>
  <tr><th>Name</th><th>Description</th><th>Color</th><th></th></tr>
  <c:forEach var="status" items="${statusList}" varStatus="s">
  <tr><td><c:out value="${status.name}"/></td><td><c:out value="${status.description}"/></td><td><c:out value="${status.color}"/></td>
      <td><a href="${tasks}/editStatus?statusId=${status.id}" target="_blank">Edit</a>
          <c:if test="${!status.locked}"><a href="${tasks}/removeStatus?statusId=${status.id}">Delete</a></c:if>
          <c:if test="${!s.first}"><a href="${tasks}/moveStatus?moveIndex=${s.index}&amp;moveToIndex=${s.index - 1}">Up</a></c:if>
          <c:if test="${!s.last}"><a href="${tasks}/moveStatus?moveIndex=${s.index}&amp;moveToIndex=${s.index + 1}">Down</a></c:if></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newStatus" target="_blank">New status</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
