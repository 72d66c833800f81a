<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workflow.WorkflowFactory" %>
<% request.setAttribute("workflowFactory", WorkflowFactory.getInstance()); %>
<h1>Processes made from <c:out value="${workflowTemplate.name}"/></h1>
<table>
  <c:forEach var="w" items="${workflowFactory.restoreAllForWorkflowTemplate(workflowTemplate)}">
  <tr><td><c:out value="${w.project.name}"/></td><td><a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflow?workflowId=${w.id}"><c:out value="${w.name}"/></a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
