<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<uc:useEnum enum="com.torrotix.ubuild.domain.announcements.Priority" id="Priority"/>
<c:set var="tasks" value="${ctx}/tasks/admin/announcements/AnnouncementTasks"/>
<h1>Announcement</h1>
<form method="post" action="${tasks}/saveAnnouncement">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Message<br><textarea name="announcementMessage" rows="5" cols="60"><c:out value="${empty param.announcementMessage ? announcement.message : param.announcementMessage}"/></textarea></label> <ub:message field="announcementMessage" cssClass="error"/></p>
  <p><label>Priority <select name="announcementPriority">
    <c:forEach var="p" items="${Priority.values}"><option value="${p.id}" ${p == announcement.priority ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
  </select></label> <ub:message field="announcementPriority" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelAnnouncement"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
