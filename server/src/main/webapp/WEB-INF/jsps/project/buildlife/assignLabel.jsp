<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Label build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/assignLabel">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}">
  <p><label>New label <input type="text" name="label" value="<c:out value='${param.label}'/>"></label> <ub:message field="label" cssClass="error"/></p>
  <p><label>or existing <select name="labelId"><option value="">(none)</option><c:forEach var="l" items="${labelList}"><option value="${l.id}"><c:out value="${l.name}"/></option></c:forEach></select></label> <ub:message field="labelId" cssClass="error"/></p>
  <p>Also label dependencies: <label><input type="radio" name="labelDependencies" value="NONE" checked> none</label>
    <label><input type="radio" name="labelDependencies" value="DIRECT"> direct</label> <label><input type="radio" name="labelDependencies" value="ALL"> all</label></p>
  <p><input type="submit" value="Assign"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
