<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<%-- Fragment: the activity views of the request's project. --%>
<p>Activity of <c:out value="${project.name}"/>:
 <a href="${ctx}/tasks/myactivity/MyActivityTasks/viewMyProjectActivity?projectId=${project.id}">My activity</a>
 | <a href="${ctx}/tasks/changeset/ChangeSetTasks/viewProjectChangeSets?projectId=${project.id}">Changes</a>
 | <a href="${ctx}/tasks/search/SearchTasks/viewBuildLifeHistory?projectId=${project.id}&amp;search=Search">Build lives</a>
 | <a href="${ctx}/tasks/search/SearchTasks/viewBuildLifeActivityHistory?projectId=${project.id}&amp;search=Search">Process runs</a>
 | <a href="${ctx}/tasks/search/SearchTasks/viewBuildRequests?projectId=${project.id}&amp;search=Search">Build requests</a></p>
