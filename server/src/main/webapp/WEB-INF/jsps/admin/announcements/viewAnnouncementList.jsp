<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.announcements.AnnouncementFactory" %>
<% request.setAttribute("announcements", AnnouncementFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/announcements/AnnouncementTasks"/>
<h1>Announcements</h1>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<table>
  <tr><th>Message</th><th>Priority</th><th>Created</th><th></th></tr>
  <c:forEach var="a" items="${announcements}">
  <tr><td><c:out value="${a.message}"/></td><td><c:out value="${a.priority.name}"/></td><td><fmt:formatDate value="${a.createdTime}" type="both"/></td>
      <td><a href="${tasks}/editAnnouncement?cid=${cid}&amp;announcementId=${a.id}">Edit</a>
          <a href="${tasks}/deleteAnnouncement?cid=${cid}&amp;announcementId=${a.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newAnnouncement">New announcement</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
