<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${workflow}"/><c:set var="holderParam" value="workflowId"/><c:set var="seqParam" value="workflowPropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/workflow/WorkflowTasks"/><c:set var="prop" value="${workflowProp}"/>
<c:set var="processLevel" value="true"/><c:set var="fixedValue" value="true"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyForm.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
