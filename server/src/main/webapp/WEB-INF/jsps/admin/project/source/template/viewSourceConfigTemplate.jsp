<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="stTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/>
<c:set var="q" value="sourceConfigTemplateId=${sourceConfigTemplate.id}"/>
<h1>Source template <c:out value="${sourceConfigTemplate.name}"/> (<c:out value="${sourceConfigTemplate.plugin.name}"/>)</h1>
<form method="post" action="${stTasks}/saveSourceConfigTemplate"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <%@ include file="/WEB-INF/jsps/admin/project/source/template/templateFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${stTasks}/cancelSourceConfigTemplate?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${stTasks}/editSourceConfigTemplate?${q}">Edit</a>
 | <a href="${stTasks}/viewPropertyList?${q}">Properties</a>
 | <a href="${stTasks}/usageSourceConfigTemplate?${q}">Usage</a>
 | <a href="${stTasks}/viewSecurity?${q}">Security</a>
 | <a href="${stTasks}/viewList">Templates</a></c:otherwise>
</c:choose></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
