<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workdir.WorkDirScript, com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory" %>
<%
    WorkDirScript script = (WorkDirScript) request.getAttribute("workDirScript");
    WorkDirScriptFactory factory = WorkDirScriptFactory.getInstance();
    request.setAttribute("projectNames", factory.getProjectNamesForWorkDirScript(script));
    request.setAttribute("jobNames", factory.getActiveLibraryJobNamesForWorkDirScript(script));
    request.setAttribute("sourceConfigNames", factory.getSourceConfigTemplateNamesForWorkDirScript(script));
%>
<h1>Where <c:out value="${workDirScript.name}"/> is used</h1>
<h2>Projects</h2><ul><c:forEach var="n" items="${projectNames}"><li><c:out value="${n}"/></li></c:forEach></ul>
<h2>Jobs</h2><ul><c:forEach var="n" items="${jobNames}"><li><c:out value="${n}"/></li></c:forEach></ul>
<h2>Source configuration templates</h2><ul><c:forEach var="n" items="${sourceConfigNames}"><li><c:out value="${n}"/></li></c:forEach></ul>
<p><a href="${ctx}/tasks/admin/workdir/WorkDirScriptTasks/cancelWorkDirScriptPopup?cid=${cid}">Close</a></p>
</body>
</html>
