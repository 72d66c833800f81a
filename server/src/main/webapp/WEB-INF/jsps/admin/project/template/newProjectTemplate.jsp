<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New project template</h1>
<form method="post" action="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/saveProjectTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${param.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/admin/project/template/ProjectTemplateTasks/cancelNewProjectTemplate"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
