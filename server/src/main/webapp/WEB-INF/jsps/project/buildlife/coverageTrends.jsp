<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Coverage trends</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="trendAction" value="${ctx}/tasks/project/BuildLifeTasks/viewCoverageTrends"/><c:set var="reportParam" value="coverageReportName"/><c:set var="reportList" value="${buildLife.coverageReportList}"/>
<%@ include file="/WEB-INF/jsps/project/buildlife/sinceForm.jspf" %>
<c:set var="v" value="${coverageTrendView}"/>
<c:if test="${not empty v}">
<table>
  <tr><th></th><th>Since</th><th>Now</th><th>Change</th></tr>
  <tr><th>Lines %</th><td><c:out value="${v.reportSince.linePercentage}"/></td><td><c:out value="${v.report.linePercentage}"/></td><td><c:out value="${v.linePercentageChange}"/></td></tr>
  <tr><th>Methods %</th><td><c:out value="${v.reportSince.methodPercentage}"/></td><td><c:out value="${v.report.methodPercentage}"/></td><td><c:out value="${v.methodPercentageChange}"/></td></tr>
  <tr><th>Branches %</th><td><c:out value="${v.reportSince.branchPercentage}"/></td><td><c:out value="${v.report.branchPercentage}"/></td><td><c:out value="${v.branchPercentageChange}"/></td></tr>
</table>
<p>Groups added: <c:forEach var="g" items="${v.addedGroups}"><c:out value="${g.name}"/> </c:forEach></p>
<p>Groups removed: <c:forEach var="g" items="${v.removedGroups}"><c:out value="${g.name}"/> </c:forEach></p>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
