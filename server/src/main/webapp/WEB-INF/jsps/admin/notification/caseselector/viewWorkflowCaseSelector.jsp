<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/caseselector/WorkflowCaseSelectorTasks"/>
<c:set var="wcs" value="${workflowCaseSelector}"/>
<h1>Event selector <c:out value="${wcs.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<uc:useEnum enum="com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum" id="Events"/>
<form method="post" action="${tasks}/saveWorkflowCaseSelector">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${wcs.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${wcs.description}'/>"></label></p>
  <p><label>Event <select name="eventType">
    <c:forEach var="e" items="${Events.values}"><option value="${e.name()}" ${e == wcs.eventType ? 'selected' : ''}><c:out value="${e.name}"/></option></c:forEach>
  </select></label> <ub:message field="eventType" cssClass="error"/></p>
  <p><label>Script<br><textarea name="script" rows="12" cols="80"><c:out value="${wcs.script}"/></textarea></label> <ub:message field="script" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelWorkflowCaseSelector"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${wcs.description}"/></td></tr>
  <tr><th>Event</th><td><c:out value="${wcs.eventType.name}"/></td></tr>
</table>
<pre><c:out value="${wcs.script}"/></pre>
<p><a href="${tasks}/editWorkflowCaseSelector?cid=${cid}">Edit</a> | <a href="${tasks}/viewList">All event selectors</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
