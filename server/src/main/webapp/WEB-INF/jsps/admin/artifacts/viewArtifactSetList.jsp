<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/artifacts/ArtifactSetTasks"/>
<h1>Artifact sets</h1>
<table>
  <tr><th>Name</th><th>Description</th><th></th></tr>
  <c:forEach var="set" items="${artifactSetList}">
  <tr><td><c:out value="${set.name}"/></td><td><c:out value="${set.description}"/></td>
      <td><a href="${tasks}/editArtifactSet?artifactSetId=${set.id}" target="_blank">Edit</a>
          <a href="${tasks}/removeArtifactSet?artifactSetId=${set.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newArtifactSet" target="_blank">New artifact set</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
