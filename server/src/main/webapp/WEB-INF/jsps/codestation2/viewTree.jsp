<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Artifact projects</h1>
<p><a href="${ctx}/tasks/codestation2/CodestationTasks/newCodestationProject">Create artifact project</a></p>
<table>
  <tr><th>Project</th><th>Description</th><th>Artifact sets</th></tr>
  <c:forEach var="p" items="${codestationProjectList}">
  <tr>
    <td><a href="${ctx}/tasks/codestation2/CodestationTasks/viewCodestationProject?codestationProjectId=${p.id}"><c:out value="${p.name}"/></a></td>
    <td><c:out value="${p.description}"/></td>
    <td><c:forEach var="set" items="${p.artifactSetArray}" varStatus="s"><c:if test="${!s.first}">, </c:if><c:out value="${set.name}"/></c:forEach></td>
  </tr>
  </c:forEach>
</table>
<c:if test="${empty codestationProjectList}"><p>No artifact projects yet.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
