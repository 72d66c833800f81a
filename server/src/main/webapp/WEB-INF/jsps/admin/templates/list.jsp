<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/templates/TemplateTasks"/>
<h1>Notification templates</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Description</th><th></th></tr>
  <c:forEach var="t" items="${template_list}">
  <tr><td><a href="${tasks}/viewTemplate?template_id=${t.id}"><c:out value="${t.name}"/></a></td><td><c:out value="${t.description}"/></td>
      <td><a href="${tasks}/deleteTemplate?template_id=${t.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newTemplate">New template</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
