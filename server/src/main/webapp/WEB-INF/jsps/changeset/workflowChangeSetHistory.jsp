<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes of process <c:out value="${workflow.name}"/></h1>
<c:set var="scopeName" value="workflowId"/><c:set var="scopeValue" value="${workflow.id}"/>
<c:set var="byUsersUrl" value="/tasks/changeset/ChangeSetTasks/viewWorkflowChangeSetsByUsers?workflowId=${workflow.id}"/>
<%@ include file="/WEB-INF/jsps/changeset/builds.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
