<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/schedules/scheduleMain.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}">
  <p><label>Interval (minutes) <input type="text" name="buildInterval" value="${schedule.buildInterval == 0 ? '' : schedule.buildInterval}"></label> <ub:message field="buildInterval" cssClass="error"/></p>
  <p><label>Start time (HH:mm) <input type="text" name="startTime" value="<c:out value='${schedule.startTime}'/>"></label> <ub:message field="startTime" cssClass="error"/></p>
</c:when>
<c:otherwise><tr><th>Interval (minutes)</th><td>${schedule.buildInterval}</td></tr><tr><th>Start time</th><td><c:out value="${schedule.startTime}"/></td></tr></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/schedules/scheduleEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
