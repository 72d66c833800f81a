<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New project from template <c:out value="${projectTemplate.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/project/ProjectTasks/saveProject">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${param.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <p><label>Tag <input type="text" name="tag"></label></p>
  <%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %>
  <c:set var="propertyTemplates" value="${projectTemplate.propertyList}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/propertyFields.jspf" %>
  <p><ub:message field="properties" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/admin/project/ProjectTasks/cancelNewProject"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
