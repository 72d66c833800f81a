<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.source.SourceConfigFactory" %>
<% request.setAttribute("sourceConfigFactory", SourceConfigFactory.getInstance()); %>
<h1>Sources made from <c:out value="${sourceConfigTemplate.name}"/></h1>
<table>
  <c:forEach var="sc" items="${sourceConfigFactory.restoreAllForTemplate(sourceConfigTemplate)}">
  <c:set var="w" value="${sc.buildProfile.workflow}"/>
  <tr><td><c:out value="${w.project.name}"/></td><td><a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflow?workflowId=${w.id}"><c:out value="${w.name}"/></a></td><td><c:out value="${sc.name}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
