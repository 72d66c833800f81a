<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${workflowTemplate}"/><c:set var="holderParam" value="workflowTemplateId"/><c:set var="seqParam" value="workflowTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyList.jspf" %>
<p><a href="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks/viewWorkflowTemplate?workflowTemplateId=${propHolder.id}">Back to <c:out value="${propHolder.name}"/></a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
