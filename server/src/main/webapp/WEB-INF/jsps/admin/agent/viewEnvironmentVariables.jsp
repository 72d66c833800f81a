<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/agent/AgentEnvironmentTasks"/>
<h1>Environment variables of agent <c:out value="${agent.name}"/></h1>
<table>
  <tr><th>Name</th><th>Value</th><th></th></tr>
  <c:forEach var="v" items="${variables}">
  <tr><td><c:out value="${v.key}"/></td><td><c:out value="${v.value}"/></td>
      <td><c:if test="${hasWritePermission}"><a href="${tasks}/editEnvironmentVariable?agent_id=${agent.id}&amp;variable=${v.key}">Edit</a>
          <a href="${tasks}/deleteEnvironmentVariable?agent_id=${agent.id}&amp;variable=${v.key}">Delete</a></c:if></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${mode == 'edit'}">
<c:set var="secure" value="${variableSecure == true || variableSecure == 'true'}"/>
<form method="post" action="${tasks}/saveEnvironmentVariable">
  <input type="hidden" name="agent_id" value="${agent.id}">
  <input type="hidden" name="variableSecure" value="${secure}">
  <c:choose>
  <c:when test="${not empty variableName}"><input type="hidden" name="variable" value="<c:out value='${variableName}'/>"><p>Name: <c:out value="${variableName}"/></p></c:when>
  <c:otherwise><p><label>Name <input type="text" name="variable" value="<c:out value='${param.variable}'/>"></label> <ub:message field="variable" cssClass="error"/></p></c:otherwise>
  </c:choose>
  <p><label>Value <input type="${secure ? 'password' : 'text'}" name="variableValue" value="<c:out value='${variableValue}'/>"></label> <ub:message field="variableValue" cssClass="error"/></p>
  <c:if test="${secure}"><p><label>Confirm <input type="password" name="variableValueConfirm"></label></p></c:if>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelEditEnvironmentVariable?agent_id=${agent.id}">Cancel</a></p>
</form>
</c:when>
<c:when test="${hasWritePermission}">
<p><a href="${tasks}/addEnvironmentVariable?agent_id=${agent.id}">Add variable</a> | <a href="${tasks}/addSecureEnvironmentVariable?agent_id=${agent.id}">Add secure variable</a></p>
</c:when>
</c:choose>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}">Back to the agent</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
