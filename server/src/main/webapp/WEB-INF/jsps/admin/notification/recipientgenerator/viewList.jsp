<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/recipientgenerator/NotificationRecipientGeneratorTasks"/>
<h1>Recipient generators</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Description</th><th></th></tr>
  <c:forEach var="g" items="${notificationRecipientGeneratorList}">
  <tr><td><a href="${tasks}/viewNotificationRecipientGenerator?notificationRecipientGeneratorId=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.description}"/></td>
      <td><a href="${tasks}/deleteNotificationRecipientGenerator?notificationRecipientGeneratorId=${g.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newNotificationRecipientGenerator">New recipient generator</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
