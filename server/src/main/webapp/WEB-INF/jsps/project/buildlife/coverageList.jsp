<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Coverage</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:forEach var="r" items="${coverageReportArray}">
<h2><c:out value="${r.name}"/> (<c:out value="${r.coverageType}"/>)</h2>
<table>
  <tr><th>Group</th><th>Lines %</th><th>Methods %</th><th>Branches %</th><th>Complexity</th></tr>
  <tr><th>All</th><td><c:out value="${r.linePercentage}"/></td><td><c:out value="${r.methodPercentage}"/></td><td><c:out value="${r.branchPercentage}"/></td><td></td></tr>
  <c:forEach var="g" items="${r.coverageGroupArray}">
  <tr><td><c:out value="${g.name}"/></td><td><c:out value="${g.linePercentage}"/></td><td><c:out value="${g.methodPercentage}"/></td><td><c:out value="${g.branchPercentage}"/></td><td><c:out value="${g.complexity}"/></td></tr>
  </c:forEach>
</table>
</c:forEach>
<c:if test="${empty coverageReportArray}"><p>No coverage reports.</p></c:if>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewCoverageTrends?buildLifeId=${buildLife.id}">Trends</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
