<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="poolKind" value="Dynamic"/>
<%@ include file="/WEB-INF/jsps/admin/agentpool/poolForm.jspf" %>
<c:if test="${mode != 'edit'}"><p>Its rules are set through <code>/rest2/dynamicAgentPools/${agentPool.id}</code>.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
