<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.buildlife.BuildLife, com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory" %>
<% request.setAttribute("workflowCases", WorkflowCaseFactory.getInstance().restoreArrayForBuildLife((BuildLife) request.getAttribute("buildLife"))); %>
<h1>Errors of build life <c:out value="${buildLife.id}"/></h1>
<%@ include file="/WEB-INF/jsps/project/workflowcase/caseErrors.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
