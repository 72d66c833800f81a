<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>My activity on <c:out value="${project.name}"/></h1>
<p><a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${project.id}">Back to the project</a></p>
<c:set var="pageUrl" value="/tasks/myactivity/MyActivityTasks/viewMyProjectActivity?projectId=${project.id}"/>
<h2>Builds</h2>
<c:set var="ps" value="${requestScope.activityPage}"/><c:set var="pp" value="activity"/>
<%@ include file="/WEB-INF/jsps/myactivity/activityTable.jspf" %>
<h2>Preflight builds</h2>
<c:set var="ps" value="${requestScope.preflightActivityPage}"/><c:set var="pp" value="preflightActivity"/>
<%@ include file="/WEB-INF/jsps/myactivity/activityTable.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
