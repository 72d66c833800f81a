<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="poolKind" value="Fixed"/>
<%@ include file="/WEB-INF/jsps/admin/agentpool/poolForm.jspf" %>
<c:if test="${mode != 'edit'}"><p><a href="${tasks}/editAgents?cid=${cid}&amp;agentPoolId=${agentPool.id}">Add or remove agents</a></p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
