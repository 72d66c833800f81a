<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/mailserver/MailServerTasks"/>
<c:set var="server" value="${mail_server}"/>
<h1>Mail server</h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveMailServer">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${server.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Host <input type="text" name="host" value="<c:out value='${server.host}'/>"></label> <ub:message field="host" cssClass="error"/></p>
  <p><label>Port <input type="text" name="port" value="${server.port}"></label> <ub:message field="port" cssClass="error"/></p>
  <p><label>Sender address <input type="text" name="sender" value="<c:out value='${server.sender}'/>"></label> <ub:message field="sender" cssClass="error"/></p>
  <p><label>User name <input type="text" name="userName" value="<c:out value='${server.userName}'/>"></label></p>
  <p><label>Password <input type="password" name="password" value="${empty server.password ? '' : '****'}"></label></p>
  <p><label><input type="checkbox" name="use-tls" value="true" ${server.useTls ? 'checked' : ''}> Use TLS</label></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelMailServer"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Name</th><td><c:out value="${server.name}"/></td></tr>
  <tr><th>Host</th><td><c:out value="${server.host}"/>:${server.port}</td></tr>
  <tr><th>Sender address</th><td><c:out value="${server.sender}"/></td></tr>
  <tr><th>User name</th><td><c:out value="${server.userName}"/></td></tr>
  <tr><th>Use TLS</th><td>${server.useTls}</td></tr>
</table>
<p><a href="${tasks}/editMailServer?cid=${cid}">Edit</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
