<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes of project <c:out value="${project.name}"/> by user</h1>
<c:set var="scopeName" value="projectId"/><c:set var="scopeValue" value="${project.id}"/>
<c:set var="byBuildsUrl" value="/tasks/changeset/ChangeSetTasks/viewProjectChangeSets?projectId=${project.id}"/>
<%@ include file="/WEB-INF/jsps/changeset/byUsers.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
