<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/agent/AgentPropertyTasks"/>
<h1>Properties of agent <c:out value="${agent.name}"/></h1>
<table>
  <tr><th>Name</th><th>Value</th><th></th></tr>
  <c:forEach var="p" items="${properties}">
  <tr><td><c:out value="${p.key}"/></td><td><c:out value="${p.value}"/></td>
      <td><c:if test="${hasWritePermission}"><a href="${tasks}/editAgentProperty?agent_id=${agent.id}&amp;property=${p.key}">Edit</a>
          <a href="${tasks}/deleteAgentProperty?agent_id=${agent.id}&amp;property=${p.key}">Delete</a></c:if></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveAgentProperty">
  <input type="hidden" name="agent_id" value="${agent.id}">
  <input type="hidden" name="propertySecure" value="${propertySecure ? 'true' : 'false'}">
  <c:choose>
  <c:when test="${not empty propertyName}"><input type="hidden" name="property" value="<c:out value='${propertyName}'/>"><p>Name: <c:out value="${propertyName}"/></p></c:when>
  <c:otherwise><p><label>Name <input type="text" name="property" value="<c:out value='${param.property}'/>"></label> <ub:message field="property" cssClass="error"/></p></c:otherwise>
  </c:choose>
  <p><label>Value <input type="${propertySecure ? 'password' : 'text'}" name="propertyValue" value="<c:out value='${propertyValue}'/>"></label> <ub:message field="propertyValue" cssClass="error"/></p>
  <c:if test="${propertySecure}"><p><label>Confirm <input type="password" name="propertyValueConfirm"></label></p></c:if>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelEditAgentProperty?agent_id=${agent.id}">Cancel</a></p>
</form>
</c:when>
<c:when test="${hasWritePermission}">
<p><a href="${tasks}/addAgentProperty?agent_id=${agent.id}">Add property</a> | <a href="${tasks}/addSecureAgentProperty?agent_id=${agent.id}">Add secure property</a></p>
</c:when>
</c:choose>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}">Back to the agent</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
