<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Views of <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<c:set var="dis" value="${mode == 'edit' ? '' : 'disabled'}"/>
<form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/saveUserViews">
  <p><label><input type="checkbox" name="mainVisibility" value="true" ${user.dashboardGraphVisibility ? 'checked' : ''} ${dis}> Graphs on the dashboard</label></p>
  <p><label><input type="checkbox" name="projectVisibility" value="true" ${user.dashboardProjectGraphVisibility ? 'checked' : ''} ${dis}> Graphs on project pages</label></p>
  <p><label><input type="checkbox" name="workflowVisibility" value="true" ${user.dashboardWorkflowGraphVisibility ? 'checked' : ''} ${dis}> Graphs on process pages</label></p>
  <p><c:choose><c:when test="${mode == 'edit'}"><input type="submit" value="Save"> <a href="${ctx}/tasks/dashboard/UserProfileTasks/manageUserViews">Cancel</a></c:when>
    <c:otherwise><a href="${ctx}/tasks/dashboard/UserProfileTasks/editUserViews">Edit</a></c:otherwise></c:choose></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
