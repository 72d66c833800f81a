<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/schedules/scheduleMain.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}"><p><label>Cron expression <input type="text" name="cronExpr" value="<c:out value='${schedule.cronExpression}'/>"></label> <ub:message field="cronExpr" cssClass="error"/></p></c:when>
<c:otherwise><tr><th>Cron expression</th><td><c:out value="${schedule.cronExpression}"/></td></tr></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/schedules/scheduleEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
