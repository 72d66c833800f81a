<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.notification.NotificationSchemeFactory" %>
<% request.setAttribute("schemes", NotificationSchemeFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/scheme/NotificationSchemeTasks"/>
<h1>Notification schemes</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Description</th><th></th></tr>
  <c:forEach var="s" items="${schemes}">
  <tr><td><a href="${tasks}/viewNotificationScheme?notificationSchemeId=${s.id}"><c:out value="${s.name}"/></a></td><td><c:out value="${s.description}"/></td>
      <td><a href="${tasks}/deleteNotificationScheme?notificationSchemeId=${s.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newNotificationScheme">New notification scheme</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
