<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/plugin/automation/AutomationPluginTasks"/>
<c:if test="${not empty sessionScope.saveMessage}"><p><c:out value="${sessionScope.saveMessage}"/></p><c:remove var="saveMessage" scope="session"/></c:if>
<h1>Settings <c:out value="${propSheet.name}"/> of plug-in <c:out value="${plugin.name}"/></h1>
<form method="post" action="${tasks}/savePluginAjax">
  <input type="hidden" name="pluginId" value="${plugin.id}">
  <c:if test="${not empty propSheet}"><input type="hidden" name="propSheetId" value="${propSheet.id}"></c:if>
  <p><label>Name <input type="text" name="name" value="<c:out value='${propSheet.name}'/>"></label></p>
  <c:set var="fieldDefs" value="${propSheetDef.propDefList}"/><c:set var="fieldValues" value="${propLookup}"/><c:set var="propPrefix" value="property:"/>
  <%@ include file="/WEB-INF/jsps/admin/propSheetFields.jspf" %>
  <p><input type="submit" value="Save"> <a href="${tasks}/viewPluginList?pluginId=${plugin.id}">Back to the list</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
