<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.announcements.UserAnnouncementFactory, com.torrotix.ubuild.domain.security.UBuildUser" %>
<% request.setAttribute("userAnnouncements", UserAnnouncementFactory.getInstance().restoreAllForUser((UBuildUser) request.getAttribute("user"))); %>
<h1>Announcements for <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<form method="post" action="${ctx}/tasks/dashboard/UserAnnouncementTasks/saveUserAnnouncements">
<table>
  <tr><th>Seen</th><th>Delete</th><th>Date</th><th>Priority</th><th>Message</th></tr>
  <c:forEach var="ua" items="${userAnnouncements}">
  <tr><td><input type="checkbox" name="seen" value="${ua.id}" ${ua.seen ? 'checked' : ''}></td><td><input type="checkbox" name="delete" value="${ua.id}"></td>
      <td><fmt:formatDate value="${ua.announcement.createdTime}" type="both"/></td><td><c:out value="${ua.announcement.priority}"/></td><td><c:out value="${ua.announcement.message}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty userAnnouncements}"><p>No announcements.</p></c:if>
<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
