<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Dashboard <c:out value="${dashboard.name}"/></h1>
<p><c:forEach var="d" items="${dashboards}"><a href="${ctx}/tasks/dashboard/NewDashboardTasks/viewDashboard?dashboardId=${d.id}"><c:out value="${d.name}"/></a> | </c:forEach>
<c:if test="${not empty dashboard}"><a href="${ctx}/tasks/dashboard/NewDashboardTasks/editView?dashboardId=${dashboard.id}">Edit</a></c:if></p>
<table><tr>
<c:forEach var="col" items="${dashboard.columns}">
  <td><c:forEach var="w" items="${col.widgets}">
    <h2><c:out value="${w.name}"/></h2>
    <iframe src="${ctx}/tasks/dashboard/NewDashboardTasks/viewPluginContent?dashboardWidgetId=${w.id}" width="400" height="300"></iframe>
  </c:forEach></td>
</c:forEach>
</tr></table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
