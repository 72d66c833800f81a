<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="propHolder" value="${projectTemplate}"/><c:set var="holderParam" value="projectTemplateId"/><c:set var="seqParam" value="projectTemplatePropSeq"/>
<c:set var="propTasks" value="${ctx}/tasks/admin/project/template/ProjectTemplateTasks"/>
<%@ include file="/WEB-INF/jsps/admin/project/propertyList.jspf" %>
<p><a href="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/viewProjectTemplate?projectTemplateId=${propHolder.id}">Back to <c:out value="${propHolder.name}"/></a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
