<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory" %>
<% request.setAttribute("projectTemplates", ProjectTemplateFactory.getInstance().restoreAllActive()); %>
<h1>New project: choose a template</h1>
<form method="post" action="${ctx}/tasks/admin/project/ProjectTasks/newProject">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="t" items="${projectTemplates}">
  <p><label><input type="radio" name="projectTemplateId" value="${t.id}"> <c:out value="${t.name}"/></label> <c:out value="${t.description}"/></p>
  </c:forEach>
  <c:if test="${empty projectTemplates}"><p>There is no active project template yet.</p></c:if>
  <p><input type="submit" value="Next"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
