<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ureport.UReportConfiguration" %>
<% request.setAttribute("reports", UReportConfiguration.getInstance().getReportFactory().getReports()); %>
<h1>Reports</h1>
<p><a href="${ctx}/tasks/reporting/ReportTasks/newReport">New report</a></p>
<table>
  <tr><th>Report</th><th>Description</th></tr>
  <c:forEach var="r" items="${reports}">
  <c:url var="reportQuery" value=""><c:param name="reportName" value="${r.name}"/></c:url>
  <tr><td><a href="${ctx}/tasks/reporting/ReportTasks/viewReport${reportQuery}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty reports}"><p>No saved reports.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
