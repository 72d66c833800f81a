<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory" %>
<% request.setAttribute("templates", SourceConfigTemplateFactory.getInstance().restoreAll()); %>
<c:set var="stTasks" value="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks"/>
<h1>Source templates</h1>
<c:if test="${not empty sessionScope.message}"><p class="error"><c:out value="${sessionScope.message}"/></p><c:remove var="message" scope="session"/></c:if>
<p><a href="${stTasks}/newSourceConfigTemplate">New source template</a> | <a href="${ctx}/tasks/admin/project/ImportExportTasks/viewImportForm">Import</a></p>
<table>
  <tr><th>Name</th><th>Type</th><th>Description</th><th></th></tr>
  <c:forEach var="t" items="${templates}">
  <c:set var="q" value="sourceConfigTemplateId=${t.id}"/>
  <tr><td><a href="${stTasks}/viewSourceConfigTemplate?${q}"><c:out value="${t.name}"/></a></td><td><c:out value="${t.plugin.name}"/></td><td><c:out value="${t.description}"/></td>
      <td><a href="${stTasks}/copySourceConfigTemplate?${q}">Copy</a> <a href="${stTasks}/usageSourceConfigTemplate?${q}">Usage</a>
          <a href="${stTasks}/deleteSourceConfigTemplate?${q}">Delete</a> <a href="${ctx}/tasks/admin/project/ImportExportTasks/exportSourceTemplate2File?${q}">Export</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
