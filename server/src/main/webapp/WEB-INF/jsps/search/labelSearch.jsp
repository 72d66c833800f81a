<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Labels</h1>
<%@ include file="/WEB-INF/jsps/search/tabs.jspf" %>
<c:if test="${not empty sessionScope.labelSearchMessage}"><p><c:out value="${sessionScope.labelSearchMessage}"/></p><c:remove var="labelSearchMessage" scope="session"/></c:if>
<form method="get" action="${ctx}/tasks/search/SearchTasks/viewLabels">
  <label>Label <select name="labelId"><c:forEach var="l" items="${labelList}"><option value="${l.id}" ${l.id == label.id ? 'selected' : ''}><c:out value="${l.name}"/></option></c:forEach></select></label>
  <input type="submit" value="Show build lives">
</form>
<c:if test="${not empty label}">
<h2>Build lives labelled <c:out value="${label.name}"/></h2>
<form method="post" action="${ctx}/tasks/search/SearchTasks/assignLabels">
  <input type="hidden" name="labelId" value="${label.id}">
<table>
  <tr><th></th><th>Build life</th><th>Project</th><th>Process</th><th>Stamp</th><th>Status</th></tr>
  <c:forEach var="b" items="${buildLifeList}">
  <tr><td><input type="checkbox" name="buildLifeId" value="${b.id}"></td>
      <td><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${b.id}"><c:out value="${b.id}"/></a></td>
      <td><c:out value="${b.project.name}"/></td><td><c:out value="${b.profile.name}"/></td><td><c:out value="${b.latestStampValue}"/></td><td><c:out value="${b.latestStatusName}"/></td></tr>
  </c:forEach>
</table>
<p>Selected: <button type="submit" formaction="${ctx}/tasks/search/SearchTasks/deleteLabels">Remove this label</button></p>
<p>New label <input type="text" name="newLabel"> or existing <select name="existingLabelId"><option value="">(none)</option><c:forEach var="l" items="${labelList}"><option value="${l.id}"><c:out value="${l.name}"/></option></c:forEach></select>:
  <input type="submit" value="Add to selected"> <button type="submit" formaction="${ctx}/tasks/search/SearchTasks/replaceLabels">Replace this label on selected</button></p>
</form>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
