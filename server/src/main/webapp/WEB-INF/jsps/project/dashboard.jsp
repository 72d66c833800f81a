<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Project <c:out value="${project.name}"/></h1>
<p><c:out value="${project.description}"/></p>
<p><a href="${ctx}/tasks/admin/project/ProjectTasks/viewProject?projectId=${project.id}">Configure</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/newBuildProcess?projectId=${project.id}">Add build process</a></p>
<jsp:include page="/WEB-INF/jsps/project/activityTabs.jsp"/>
<h2>Build processes</h2>
<ul>
<c:forEach var="wf" items="${project.buildProcessArray}">
  <li><a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${wf.id}"><c:out value="${wf.name}"/></a> <c:out value="${wf.description}"/></li>
</c:forEach>
</ul>
<h2>Secondary processes</h2>
<ul>
<c:forEach var="wf" items="${project.secondaryProcessArray}">
  <li><a href="${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=${wf.id}"><c:out value="${wf.name}"/></a> <c:out value="${wf.description}"/></li>
</c:forEach>
</ul>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
