<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Add a note to build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/saveNote">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}">
  <p><textarea name="note" rows="6" cols="60"><c:out value="${param.note}"/></textarea> <ub:message field="note" cssClass="error"/></p>
  <p><input type="submit" value="Save"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewNotes?buildLifeId=${buildLife.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
