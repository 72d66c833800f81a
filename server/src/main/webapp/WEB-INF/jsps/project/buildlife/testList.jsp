<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Tests</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:forEach var="r" items="${testReports}">
<h2><c:out value="${r.name}"/>: <c:out value="${r.numberOfSuccesses}"/> of <c:out value="${r.numberOfTests}"/> passed (<fmt:formatNumber value="${r.successPercentage}" maxFractionDigits="1"/>%)</h2>
<table>
  <tr><th>Suite</th><th>Test</th><th>Result</th><th>Time (ms)</th><th>Message</th></tr>
  <c:forEach var="s" items="${r.sortedTestSuites}"><c:forEach var="t" items="${s.tests}">
  <tr><td><c:out value="${s.name}"/></td><td><c:out value="${t.name}"/></td><td><c:out value="${t.result}"/></td><td><c:out value="${t.duration}"/></td><td><c:out value="${t.message}"/></td></tr>
  </c:forEach></c:forEach>
</table>
</c:forEach>
<c:if test="${empty testReports}"><p>No test reports.</p></c:if>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewTestTrends?buildLifeId=${buildLife.id}">Trends</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
