<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Source analytics</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:forEach var="r" items="${analyticsReports}">
<h2><c:out value="${r.reportName}"/> (<c:out value="${r.type}"/>): <c:out value="${r.findingCount}"/> findings
  <c:if test="${not empty r.urlLink}"><a href="<c:out value='${r.urlLink}'/>">report</a></c:if></h2>
<table>
  <tr><th>Finding</th><th>Severity</th><th>Status</th><th>File</th><th>Line</th><th>Description</th></tr>
  <c:forEach var="f" items="${r.findings}">
  <tr><td><c:out value="${f.name}"/></td><td><c:out value="${f.severity}"/></td><td><c:out value="${f.status}"/></td><td><c:out value="${f.file}"/></td><td><c:out value="${f.lineNumber}"/></td><td><c:out value="${f.description}"/></td></tr>
  </c:forEach>
</table>
</c:forEach>
<c:if test="${empty analyticsReports}"><p>No source analytics reports.</p></c:if>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewAnalyticsTrends?buildLifeId=${buildLife.id}">Trends</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
