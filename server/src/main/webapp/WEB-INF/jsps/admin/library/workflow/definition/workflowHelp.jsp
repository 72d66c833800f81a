<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<h1>Editing the jobs of a process</h1>
<ul>
  <li>Insert before: the new job runs before the chosen one, after the jobs that came before it.</li>
  <li>Add after: the new job runs once the chosen one has finished.</li>
  <li>Add beside: the new job runs in parallel with the chosen one, between the same jobs.</li>
  <li>Iterate: the job runs several times: a fixed number of times, once on each agent of its pool, or once for each value of a property.</li>
  <li>Agent: none (the job needs no agent), an agent pool, the agent of the previous job, or an agent chosen by a property.</li>
  <li>Working directory: the directory of the previous job, the source configuration's directory, or a working-directory script.</li>
</ul>
</body>
</html>
