<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Published reports</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<table>
  <tr><th>Report</th><th>Process</th><th>Agent</th></tr>
  <c:forEach var="r" items="${requestScope.key_project_artifacts}">
  <tr><td><a href="${ctx}<c:out value='${r.artifactUrl}'/>"><c:out value="${r.artifactName}"/></a></td><td><c:out value="${r.workflowName}"/></td><td><c:out value="${r.agentName}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty requestScope.key_project_artifacts}"><p>No reports were published.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
