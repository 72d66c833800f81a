<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/plugin/PluginTasks"/>
<h1>Delete plug-in <c:out value="${plugin.name}"/></h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<c:if test="${not empty stepList}">
<p>These job steps use the plug-in and are deleted with it:</p>
<ul><c:forEach var="step" items="${stepList}"><li><c:out value="${step.jobConfig.name}"/>: <c:out value="${step.name}"/></li></c:forEach></ul>
</c:if>
<c:if test="${not empty sourceConfigs}">
<p>Source configuration templates that use it:</p>
<ul><c:forEach var="s" items="${sourceConfigs}"><li><c:out value="${s.name}"/></li></c:forEach></ul>
</c:if>
<c:if test="${not empty repositories}">
<p>Repositories that use it:</p>
<ul><c:forEach var="r" items="${repositories}"><li><c:out value="${r.name}"/></li></c:forEach></ul>
</c:if>
<form method="post" action="${tasks}/confirmDeletePlugin">
  <input type="hidden" name="pluginId" value="${plugin.id}">
  <p><input type="submit" value="Delete"> <a href="${tasks}/viewPlugin?pluginId=${plugin.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
