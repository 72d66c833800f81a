<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="stTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/>
<h1>New source template <c:out value="${plugin.name}"/></h1>
<form method="post" action="${stTasks}/saveSourceConfigTemplate">
  <%@ include file="/WEB-INF/jsps/admin/project/source/template/templateFields.jspf" %>
  <%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${stTasks}/cancelSourceConfigTemplate"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
