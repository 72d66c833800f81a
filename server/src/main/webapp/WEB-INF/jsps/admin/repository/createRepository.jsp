<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.ArrayList, java.util.List, com.torrotix.air.plugin.server.Plugin, com.torrotix.air.plugin.server.PluginFactory, com.torrotix.air.plugin.server.SourcePlugin" %>
<%
    List<Plugin> sourcePlugins = new ArrayList<Plugin>();
    for (Plugin plugin : PluginFactory.getInstance().getLatestPlugins()) {
        if (plugin instanceof SourcePlugin) {
            sourcePlugins.add(plugin);
        }
    }
    request.setAttribute("sourcePlugins", sourcePlugins);
%>
<c:set var="tasks" value="${ctx}/tasks/admin/repository/RepositoryTasks"/>
<h1>New repository</h1>
<form method="get" action="${tasks}/newRepository">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Type <select name="pluginId">
    <c:forEach var="plugin" items="${sourcePlugins}"><option value="${plugin.id}"><c:out value="${plugin.name}"/></option></c:forEach>
  </select></label> <input type="submit" value="Next"></p>
</form>
<c:if test="${empty sourcePlugins}"><p>Load a source plug-in first.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
