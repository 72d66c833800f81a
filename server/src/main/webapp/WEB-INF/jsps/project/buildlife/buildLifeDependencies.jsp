<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Dependencies</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<table>
  <tr><th>Project</th><th>Build life</th><th>Stamp</th><th>Status</th><th>Started</th></tr>
  <c:forEach var="d" items="${buildLife.dependencyBuildLifeArray}">
  <tr><td><c:out value="${d.codestationProject.name}"/></td><td><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${d.id}"><c:out value="${d.id}"/></a></td>
      <td><c:out value="${d.latestStampValue}"/></td><td><c:out value="${d.latestStatusName}"/></td><td><fmt:formatDate value="${d.startDate}" type="both"/></td></tr>
  </c:forEach>
</table>
<h2>Used by</h2>
<ul><c:forEach var="p" items="${buildLife.parentBuildLifeArray}"><li><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${p.id}"><c:out value="${p.project.name} ${p.latestStampOrId}"/></a></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
