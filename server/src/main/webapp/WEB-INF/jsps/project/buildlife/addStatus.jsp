<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Add a status to build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/addStatus">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}">
  <p><label>Status <select name="statusId"><c:forEach var="s" items="${statusList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select></label> <ub:message field="statusId" cssClass="error"/></p>
  <p><input type="submit" value="Add"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
