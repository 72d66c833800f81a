<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${projectTemplate}"/><c:set var="holderParam" value="projectTemplateId"/><c:set var="seqParam" value="projectTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/><c:set var="prop" value="${projectTemplateProp}"/>
<c:set var="processLevel" value="false"/><c:set var="fixedValue" value="false"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyForm.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
