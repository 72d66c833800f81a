<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workflow.WorkflowCase" %>
<% request.setAttribute("workflowCases", new WorkflowCase[] {(WorkflowCase) request.getAttribute("workflow_case")}); %>
<h1>Errors of process run <c:out value="${workflow_case.id}"/></h1>
<%@ include file="/WEB-INF/jsps/project/workflowcase/caseErrors.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
