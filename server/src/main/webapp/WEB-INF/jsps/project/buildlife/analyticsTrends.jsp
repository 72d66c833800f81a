<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Source analytics trends</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="trendAction" value="${ctx}/tasks/project/BuildLifeTasks/viewAnalyticsTrends"/><c:set var="reportParam" value="analyticReportName"/><c:set var="reportList" value="${buildLife.sourceAnalyticReportList}"/><c:set var="reportNameProperty" value="reportName"/>
<%@ include file="/WEB-INF/jsps/project/buildlife/sinceForm.jspf" %>
<c:set var="v" value="${analyticsTrend}"/>
<c:if test="${not empty v}">
<p><c:out value="${v.reportCount}"/> reports since build life <c:out value="${buildLifeSince.latestStampOrId}"/>, <fmt:formatNumber value="${v.averageFindingsPerReport}" maxFractionDigits="1"/> findings a report on average.</p>
<table>
  <tr><th>Build life</th><th>Findings</th></tr>
  <c:forEach var="r" items="${v.reports}"><tr><td><a href="${ctx}/tasks/project/BuildLifeTasks/viewAnalytics?buildLifeId=${r.buildLifeId}"><c:out value="${r.buildLifeId}"/></a></td><td><c:out value="${r.findingCount}"/></td></tr></c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
