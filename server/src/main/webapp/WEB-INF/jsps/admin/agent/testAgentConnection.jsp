<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Test connection to agent <c:out value="${agent.name}"/></h1>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/testAgentConnectionAjax?agent_id=${agent.id}">Run the test</a>
 | <a href="${ctx}/tasks/admin/agent/AgentTasks/viewAgent?agent_id=${agent.id}">Back to the agent</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
