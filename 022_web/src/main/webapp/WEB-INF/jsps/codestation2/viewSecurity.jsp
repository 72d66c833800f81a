<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Security of <c:out value="${persistent.name}"/></h1>
<table>
  <tr><th>Resource</th><td><c:out value="${persistent.securityResource.name}"/></td></tr>
  <tr><th>Type</th><td><c:out value="${persistent.resourceType.name}"/></td></tr>
</table>
<p>Teams give their members roles on this resource: <a href="${ctx}/tasks/admin/security/TeamTasks/viewTeams" target="_blank">Teams</a></p>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/cancelSecurity"><input type="hidden" name="cid" value="${cid}"><input type="hidden" name="codestationProjectId" value="${persistent.id}"><input type="submit" value="Close"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
