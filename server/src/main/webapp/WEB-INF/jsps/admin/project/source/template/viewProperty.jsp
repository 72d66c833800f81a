<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${sourceConfigTemplate}"/><c:set var="holderParam" value="sourceConfigTemplateId"/><c:set var="seqParam" value="sourceConfigTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/><c:set var="prop" value="${sourceConfigTemplateProp}"/>
<c:set var="processLevel" value="false"/><c:set var="fixedValue" value="false"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyForm.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
