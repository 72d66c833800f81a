<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New widget on <c:out value="${dashboard.name}"/></h1>
<c:choose>
<c:when test="${empty plugin}">
<form method="post" action="${ctx}/tasks/dashboard/NewDashboardTasks/selectNewDashboardWidgetPlugin">
  <input type="hidden" name="columnId" value="<c:out value='${param.columnId}'/>">
  <p><label>Plug-in <select name="pluginId"><c:forEach var="p" items="${dashboardPlugins}"><option value="${p.id}"><c:out value="${p.name}"/></option></c:forEach></select></label> <ub:message field="pluginId" cssClass="error"/></p>
  <p><input type="submit" value="Next"></p>
</form>
</c:when>
<c:otherwise>
<form method="post" action="${ctx}/tasks/dashboard/NewDashboardTasks/createDashboardWidget">
  <input type="hidden" name="columnId" value="<c:out value='${param.columnId}'/>">
  <input type="hidden" name="pluginId" value="${plugin.id}">
  <p>Plug-in <c:out value="${plugin.name}"/>: <c:out value="${plugin.description}"/></p>
  <p><label>Name <input type="text" name="name" value="<c:out value='${param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <c:set var="propDefs" value="${plugin.dashboardPropSheetDef.propDefList}"/>
  <%@ include file="/WEB-INF/jsps/dashboard/propDefFields.jspf" %>
  <p><input type="submit" value="Create"></p>
</form>
</c:otherwise>
</c:choose>
<p><a href="${ctx}/tasks/dashboard/NewDashboardTasks/editView?dashboardId=${dashboard.id}">Cancel</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
