<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<h1>Test trends</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="trendAction" value="${ctx}/tasks/project/BuildLifeTasks/viewTestTrends"/><c:set var="reportParam" value="testReportName"/><c:set var="reportList" value="${buildLife.testReportList}"/>
<%@ include file="/WEB-INF/jsps/project/buildlife/sinceForm.jspf" %>
<c:set var="v" value="${testTrendView}"/>
<c:if test="${not empty v}">
<table>
  <tr><th>Reports</th><td><c:out value="${fn:length(v.reports)}"/></td></tr>
  <tr><th>Success rate change</th><td><fmt:formatNumber value="${v.successRateChange}" maxFractionDigits="2"/></td></tr>
  <tr><th>Tests added / removed</th><td><c:out value="${v.numberOfTestsAdded} / ${v.numberOfTestsRemoved}"/></td></tr>
  <tr><th>Tests broken / fixed</th><td><c:out value="${v.numberOfTestsBroken} / ${v.numberOfTestsFixed}"/></td></tr>
</table>
<h2>Broken</h2><ul><c:forEach var="t" items="${v.testsBroken}"><li><c:out value="${t.suite.name}: ${t.name}"/></li></c:forEach></ul>
<h2>Fixed</h2><ul><c:forEach var="t" items="${v.testsFixed}"><li><c:out value="${t.suite.name}: ${t.name}"/></li></c:forEach></ul>
<h2>Added</h2><ul><c:forEach var="t" items="${v.testsAdded}"><li><c:out value="${t.suite.name}: ${t.name}"/></li></c:forEach></ul>
<h2>Removed</h2><ul><c:forEach var="t" items="${v.testsRemoved}"><li><c:out value="${t.suite.name}: ${t.name}"/></li></c:forEach></ul>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
