<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/schedules/ScheduleTasks"/>
<h1>New schedule</h1>
<form method="post" action="${tasks}/newSchedule">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="type" items="${schedule_type_list}">
  <p><label><input type="radio" name="schedule_type" value="${type.implClass.name}"> <c:out value="${type.name}"/></label> - <c:out value="${type.description}"/></p>
  </c:forEach>
  <p><input type="submit" value="Next"> <a href="${tasks}/cancelTypes?cid=${cid}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
