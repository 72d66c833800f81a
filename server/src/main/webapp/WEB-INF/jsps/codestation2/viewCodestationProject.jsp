<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.codestation2.domain.project.CodestationProject, com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory" %>
<c:set var="p" value="${codestationProject}"/>
<c:choose>
<c:when test="${mode == 'edit'}">
<h1><c:out value="${empty p ? 'New artifact project' : p.name}"/></h1>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/saveCodestationProject">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? p.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? p.description : param.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <c:if test="${empty p || p['new']}"><%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %></c:if>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/cancelCodestationProject"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<%
    CodestationProject project = (CodestationProject) request.getAttribute("codestationProject");
    if (project != null) {
        request.setAttribute("buildLives", CodestationBuildLifeFactory.getInstance().restoreAllForProject(project));
    }
%>
<h1>Artifact project <c:out value="${p.name}"/></h1>
<p><c:out value="${p.description}"/></p>
<p><a href="${ctx}/tasks/codestation2/CodestationTasks/editCodestationProject?codestationProjectId=${p.id}">Edit</a>
 | <a href="${ctx}/tasks/codestation2/CodestationTasks/viewPropertyList?codestationProjectId=${p.id}">Properties</a>
 | <a href="${ctx}/tasks/codestation2/CodestationTasks/viewSecurity?codestationProjectId=${p.id}" target="_blank">Security</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/newCodestationBuildLife?codestationProjectId=${p.id}">New build life</a>
 | <a href="${ctx}/tasks/codestation2/CodestationTasks/viewList">All artifact projects</a></p>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/deleteCodestationProject"><input type="hidden" name="codestationProjectId" value="${p.id}"><input type="submit" value="Delete project"></form>
<h2>Build lives</h2>
<table>
  <tr><th>Stamp</th><th>Started</th><th>Status</th></tr>
  <c:forEach var="bl" items="${buildLives}">
  <tr><td><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewCodestationBuildLife?codestationBuildLifeId=${bl.id}"><c:out value="${empty bl.stamp ? bl.id : bl.stamp}"/></a></td>
      <td><fmt:formatDate value="${bl.startDate}" type="both"/></td><td><c:out value="${bl.latestStatusName}"/></td></tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
