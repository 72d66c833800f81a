<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<c:set var="cmd" value="${empty sc ? pluginCommand : sc.pluginCommand}"/>
<c:if test="${empty sc}"><input type="hidden" name="pluginCommandId" value="${cmd.id}"></c:if>
<p>Plug-in step <c:out value="${cmd.name}"/></p>
<p><label>Working directory offset <input type="text" name="workDirOffset" value="<c:out value='${sc.workDirOffset}'/>"></label></p>
<c:set var="propDefs" value="${cmd.propSheetDef.propDefList}"/><c:set var="propSheet" value="${sc.propSheet}"/>
<%@ include file="/WEB-INF/jsps/dashboard/propDefFields.jspf" %>
<p><label>Environment variables, one name=value a line<br><textarea name="env-vars" rows="4" cols="60"><c:forEach var="e" items="${sc.environmentVariables}"><c:out value="${e.key}=${e.value}"/>
</c:forEach></textarea></label></p>
