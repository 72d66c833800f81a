<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>No agent can run this process</h1>
<p>The agent pool of this process has no online agent that can take its jobs. Start an agent, or add one to the pool.</p>
<p><a href="${ctx}/tasks/admin/agent/AgentTasks/viewList" target="_top">Agents</a>
 | <a href="${ctx}/tasks/currentactivity/CurrentActivityTasks/viewAgents" target="_top">Agent activity</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
