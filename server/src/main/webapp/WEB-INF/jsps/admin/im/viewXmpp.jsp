<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/im/IMTasks"/>
<c:set var="xmpp" value="${xmpp_im_settings}"/>
<h1>Instant messaging (XMPP)</h1>
<p>Connection: <c:out value="${im_connection_status}"/> <span class="error"><c:out value="${im_connection_error}"/></span></p>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveXmppIM">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="xmppName" value="<c:out value='${xmpp.name}'/>"></label> <ub:message field="xmppName" cssClass="error"/></p>
  <p><label>Host <input type="text" name="xmppHost" value="<c:out value='${xmpp.host}'/>"></label> <ub:message field="xmppHost" cssClass="error"/></p>
  <p><label>Port <input type="text" name="xmppPort" value="${xmpp.port == 0 ? '' : xmpp.port}"></label> <ub:message field="xmppPort" cssClass="error"/></p>
  <p><label>Domain <input type="text" name="xmppDomain" value="<c:out value='${xmpp.domain}'/>"></label> <ub:message field="xmppDomain" cssClass="error"/></p>
  <p><label>User name <input type="text" name="xmppUserName" value="<c:out value='${xmpp.userName}'/>"></label> <ub:message field="xmppUserName" cssClass="error"/></p>
  <p><label>Password <input type="password" name="xmppPassword" value="${empty xmpp.password ? '' : '****'}"></label></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelXmppIM"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>Enabled</th><td>${xmpp.used}</td></tr>
  <tr><th>Name</th><td><c:out value="${xmpp.name}"/></td></tr>
  <tr><th>Host</th><td><c:out value="${xmpp.host}"/>:${xmpp.port}</td></tr>
  <tr><th>Domain</th><td><c:out value="${xmpp.domain}"/></td></tr>
  <tr><th>User name</th><td><c:out value="${xmpp.userName}"/></td></tr>
</table>
<p><a href="${tasks}/editXmppIM?cid=${cid}">Edit</a> | <a href="${tasks}/enableXmppIM?cid=${cid}">${xmpp.used ? 'Disable' : 'Enable'}</a></p>
<form method="post" action="${tasks}/testXmppIM">
  <input type="hidden" name="cid" value="${cid}">
  <label>Send a test message to <input type="text" name="testXmppUserId"></label> <input type="submit" value="Test">
  <ub:message field="testXmppUserId" cssClass="error"/>
</form>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
