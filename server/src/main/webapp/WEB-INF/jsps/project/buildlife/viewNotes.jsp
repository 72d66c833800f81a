<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Notes</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<table>
  <tr><th>Date</th><th>By</th><th>Note</th></tr>
  <c:forEach var="n" items="${buildLife.notes}">
  <tr><td><fmt:formatDate value="${n.creationDate}" type="both"/></td><td><c:out value="${n.author.name}"/></td><td><c:out value="${n.content}"/></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/addNote?buildLifeId=${buildLife.id}">Add a note</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
