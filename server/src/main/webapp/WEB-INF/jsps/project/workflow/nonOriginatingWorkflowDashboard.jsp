<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Secondary process <c:out value="${workflow.name}"/></h1>
<p>Project <a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${workflow.project.id}"><c:out value="${workflow.project.name}"/></a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflowMain?workflowId=${workflow.id}">Configure</a>
 | <a href="${ctx}/tasks/myactivity/MyActivityTasks/viewMyWorkflowActivity?workflowId=${workflow.id}">Activity</a></p>
<c:if test="${not empty buildableErrorMessage}"><p class="error"><c:out value="${buildableErrorMessage}"/></p></c:if>
<p><c:out value="${workflow.description}"/></p>
<p>A secondary process runs on a build life: open the build life and choose to run it there.</p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
