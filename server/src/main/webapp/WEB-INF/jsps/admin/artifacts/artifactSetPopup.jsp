<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/artifacts/ArtifactSetTasks"/>
<h1>Artifact set <c:out value="${artifactSet.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveArtifactSet">
  <c:if test="${not empty artifactSet}"><input type="hidden" name="artifactSetId" value="${artifactSet.id}"></c:if>
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? artifactSet.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? artifactSet.description : param.description}'/>"></label></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelArtifactSet">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<p><c:out value="${artifactSet.description}"/></p>
<p><a href="${tasks}/editArtifactSet?artifactSetId=${artifactSet.id}">Edit</a> | <a href="${tasks}/cancelArtifactSet">Close</a></p>
</c:otherwise>
</c:choose>
</body>
</html>
