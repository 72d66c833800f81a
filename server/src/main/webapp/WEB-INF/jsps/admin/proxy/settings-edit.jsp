<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/proxy/ProxySettingsTasks"/>
<h1>Proxies</h1>
<table>
  <tr><th>Name</th><th>Description</th><th>Host</th><th>Port</th><th></th></tr>
  <c:forEach var="p" items="${proxies}" varStatus="s">
  <tr><td><a href="${tasks}/viewProxy?cid=${cid}&amp;proxyIndex=${s.index}"><c:out value="${p.name}"/></a></td><td><c:out value="${p.description}"/></td>
      <td><c:out value="${p.host}"/></td><td>${p.port}</td>
      <td><a href="${tasks}/editProxy?cid=${cid}&amp;proxyIndex=${s.index}">Edit</a> <a href="${tasks}/deleteProxy?cid=${cid}&amp;proxyIndex=${s.index}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newProxy?cid=${cid}">New proxy</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
