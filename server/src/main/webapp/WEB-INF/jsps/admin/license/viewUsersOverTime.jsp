<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<h1>Committers over time</h1>
<%@ include file="/WEB-INF/jsps/admin/license/licenseStatus.jspf" %>
<form method="get" action="${ctx}/tasks/admin/license/LicenseTasks/viewUsersOverTime">
  <label>Up to (yyyy-MM-dd) <input type="text" name="endDate" value="<c:out value='${empty endDate ? param.endDate : endDate}'/>"></label>
  <label>Days <input type="text" name="dateRange" value="<c:out value='${empty dateRange ? param.dateRange : dateRange}'/>"></label>
  <input type="submit" value="Show">
</form>
<p>Committer limit: <c:out value="${committerLimit}"/>; a committer counts for <c:out value="${committerStaleDays}"/> days after a commit.</p>
<c:if test="${not empty committersForDates}">
<table>
  <tr><th>Date</th><th>Committers</th><th>Names</th></tr>
  <c:forEach var="day" items="${committersForDates}">
  <tr><td><fmt:formatDate value="${day.date}"/></td><td>${fn:length(day.committers)}</td><td><c:forEach var="n" items="${day.committers}" varStatus="s"><c:if test="${!s.first}">, </c:if><c:out value="${n}"/></c:forEach></td></tr>
  </c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
