<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${sourceConfigTemplate}"/><c:set var="holderParam" value="sourceConfigTemplateId"/><c:set var="seqParam" value="sourceConfigTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyList.jspf" %>
<p><a href="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks/viewSourceConfigTemplate?sourceConfigTemplateId=${propHolder.id}">Back to <c:out value="${propHolder.name}"/></a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
