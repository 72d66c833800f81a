<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory" %>
<% request.setAttribute("scripts", WorkDirScriptFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/workdir/WorkDirScriptTasks"/>
<h1>Working directory scripts</h1>
<c:if test="${not empty param.error}"><p class="error"><c:out value="${param.error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Path</th><th>Description</th><th></th></tr>
  <c:forEach var="s" items="${scripts}">
  <tr><td><a href="${tasks}/viewWorkDirScriptPopup?workDirScriptId=${s.id}" target="_blank"><c:out value="${s.name}"/></a></td><td><c:out value="${s.pathScript}"/></td><td><c:out value="${s.description}"/></td>
      <td><a href="${tasks}/viewWhereScriptIsUsedPopup?workDirScriptId=${s.id}" target="_blank">Used by</a> <a href="${tasks}/copyWorkDirScript?workDirScriptId=${s.id}">Copy</a>
          <c:if test="${s.deletable}"><a href="${tasks}/deleteWorkDirScript?workDirScriptId=${s.id}">Delete</a></c:if></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newWorkDirScriptPopup" target="_blank">New script</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
