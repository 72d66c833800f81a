<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Edit dashboard <c:out value="${dashboard.name}"/></h1>
<p><a href="${ctx}/tasks/dashboard/NewDashboardTasks/viewDashboard?dashboardId=${dashboard.id}">Done</a></p>
<table><tr>
<c:forEach var="col" items="${dashboard.columns}">
  <td>
  <c:forEach var="w" items="${col.widgets}">
    <form method="post" action="${ctx}/tasks/dashboard/NewDashboardTasks/saveDashboardWidget">
      <input type="hidden" name="dashboardWidgetId" value="${w.id}">
      <p><label>Name <input type="text" name="name" value="<c:out value='${w.name}'/>"></label> (<c:out value="${w.plugin.name}"/>)</p>
      <c:set var="propDefs" value="${w.plugin.dashboardPropSheetDef.propDefList}"/><c:set var="propSheet" value="${w.propSheet}"/>
      <%@ include file="/WEB-INF/jsps/dashboard/propDefFields.jspf" %>
      <p><input type="submit" value="Save"></p>
    </form>
    <form method="post" action="${ctx}/tasks/dashboard/NewDashboardTasks/deleteDashboardWidget"><input type="hidden" name="columnId" value="${col.id}"><input type="hidden" name="dashboardWidgetId" value="${w.id}"><input type="submit" value="Delete"></form>
  </c:forEach>
  <p><a href="${ctx}/tasks/dashboard/NewDashboardTasks/newDashboardWidget?dashboardId=${dashboard.id}&amp;columnId=${col.id}">Add a widget</a></p>
  </td>
</c:forEach>
</tr></table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
