<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${workflowTemplate}"/><c:set var="holderParam" value="workflowTemplateId"/><c:set var="seqParam" value="workflowTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/workflow/template/WorkflowTemplateTasks"/><c:set var="prop" value="${workflowTemplateProp}"/>
<c:set var="processLevel" value="true"/><c:set var="fixedValue" value="false"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyForm.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
