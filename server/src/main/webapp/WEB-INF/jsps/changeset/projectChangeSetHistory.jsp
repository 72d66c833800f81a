<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes of project <c:out value="${project.name}"/></h1>
<c:set var="scopeName" value="projectId"/><c:set var="scopeValue" value="${project.id}"/>
<c:set var="byUsersUrl" value="/tasks/changeset/ChangeSetTasks/viewProjectChangeSetsByUsers?projectId=${project.id}"/>
<%@ include file="/WEB-INF/jsps/changeset/builds.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
