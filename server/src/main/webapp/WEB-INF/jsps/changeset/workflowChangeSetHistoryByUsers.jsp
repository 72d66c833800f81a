<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes of process <c:out value="${workflow.name}"/> by user</h1>
<c:set var="scopeName" value="workflowId"/><c:set var="scopeValue" value="${workflow.id}"/>
<c:set var="byBuildsUrl" value="/tasks/changeset/ChangeSetTasks/viewWorkflowChangeSets?workflowId=${workflow.id}"/>
<%@ include file="/WEB-INF/jsps/changeset/byUsers.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
