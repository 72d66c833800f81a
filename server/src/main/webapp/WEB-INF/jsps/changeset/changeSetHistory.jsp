<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes</h1>
<c:set var="byUsersUrl" value="/tasks/changeset/ChangeSetTasks/viewChangeSetsByUsers"/>
<%@ include file="/WEB-INF/jsps/changeset/builds.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
