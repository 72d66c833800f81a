<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/scheme/NotificationSchemeTasks"/>
<c:set var="scheme" value="${notificationScheme}"/>
<h1>Notification scheme <c:out value="${scheme.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveNotificationScheme">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${scheme.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${scheme.description}'/>"></label></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelNotificationScheme"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<p><c:out value="${scheme.description}"/></p>
<p><a href="${tasks}/editNotificationScheme?cid=${cid}">Edit</a> | <a href="${tasks}/viewList">All notification schemes</a></p>
<h2>Who is notified when</h2>
<table>
  <tr><th>When</th><th>To</th><th>Cc</th><th>Bcc</th><th></th></tr>
  <c:forEach var="ww" items="${scheme.whoWhenArray}" varStatus="s">
  <tr><td><a href="${tasks}/viewWhoWhen?cid=${cid}&amp;notificationSchemeWhoWhenSeq=${s.index}"><c:out value="${ww.whenSelector.name}"/></a></td>
      <td><c:out value="${ww.whoGenerator.name}"/></td><td><c:out value="${ww.whoCcGenerator.name}"/></td><td><c:out value="${ww.whoBccGenerator.name}"/></td>
      <td><a href="${tasks}/deleteWhoWhen?cid=${cid}&amp;notificationSchemeWhoWhenSeq=${s.index}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newWhoWhen?cid=${cid}">Add</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
