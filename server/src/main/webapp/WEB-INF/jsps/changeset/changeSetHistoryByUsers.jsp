<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes by user</h1>
<c:set var="byBuildsUrl" value="/tasks/changeset/ChangeSetTasks/viewChangeSets"/>
<%@ include file="/WEB-INF/jsps/changeset/byUsers.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
