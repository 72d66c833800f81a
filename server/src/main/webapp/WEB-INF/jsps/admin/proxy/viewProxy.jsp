<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/proxy/ProxySettingsTasks"/>
<h1>Proxy <c:out value="${proxy.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveProxy">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${proxy.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${proxy.description}'/>"></label></p>
  <p><label>Host <input type="text" name="host" value="<c:out value='${proxy.host}'/>"></label> <ub:message field="host" cssClass="error"/></p>
  <p><label>Port <input type="text" name="port" value="${proxy.port == 0 ? '' : proxy.port}"></label> <ub:message field="port" cssClass="error"/></p>
  <p><label>User name <input type="text" name="userName" value="<c:out value='${proxy.username}'/>"></label> <ub:message field="userName" cssClass="error"/></p>
  <p><label>Password <input type="password" name="password" value="${empty proxy.password ? '' : '****'}"></label> <ub:message field="password" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelProxy"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Description</th><td><c:out value="${proxy.description}"/></td></tr>
  <tr><th>Host</th><td><c:out value="${proxy.host}"/>:${proxy.port}</td></tr>
  <tr><th>User name</th><td><c:out value="${proxy.username}"/></td></tr>
</table>
<p><a href="${tasks}/editProxy?cid=${cid}">Edit</a> | <a href="${tasks}/doneProxy?cid=${cid}">Done</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
