<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<h1>Server properties</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:if test="${not empty sessionScope.saveServerPropsMessage}"><p>Saved.</p><c:remove var="saveServerPropsMessage" scope="session"/></c:if>
<c:set var="props" value="${server_settings.propertyArray}"/>
<c:set var="newRow" value="${fn:length(props)}"/>
<%-- The last row adds a property; left unnamed, its fields are not sent (a property needs a name). --%>
<form method="post" action="${ctx}/tasks/admin/serversettings/ServerPropertiesTasks/saveProperties" onsubmit="if (!this.elements['prop-name:${newRow}'].value) { var l = this.querySelectorAll('.newProp'); for (var i = 0; i < l.length; i++) { l[i].disabled = true; } }">
<table>
  <tr><th>Name</th><th>Value</th><th>Description</th><th>Secure</th><th>Delete</th></tr>
  <c:forEach var="p" items="${props}" varStatus="s">
  <tr><td><input type="hidden" name="prop-name:${s.index}" value="<c:out value='${p.name}'/>"><c:out value="${p.name}"/></td>
      <td><input type="${p.secure ? 'password' : 'text'}" name="prop-value:${s.index}" value="<c:out value="${p.secure ? '****' : p.value}"/>"></td>
      <td><input type="text" name="prop-desc:${s.index}" value="<c:out value='${p.description}'/>"></td><td>${p.secure}</td>
      <td><input type="checkbox" name="prop-del:${s.index}" value="true"></td></tr>
  </c:forEach>
  <tr><td><input type="text" class="newProp" name="prop-name:${newRow}"></td><td><input type="text" class="newProp" name="prop-value:${newRow}"></td>
      <td><input type="text" class="newProp" name="prop-desc:${newRow}"></td><td><input type="checkbox" class="newProp" name="prop-secure:${newRow}" value="true"></td><td></td></tr>
</table>
<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
