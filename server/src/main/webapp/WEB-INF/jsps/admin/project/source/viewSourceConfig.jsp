<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="scTasks" value="${ctx}/tasks/admin/project/source/SourceConfigTasks"/>
<c:set var="wf" value="${sourceConfig.buildProfile.workflow}"/>
<h1>Source <c:out value="${sourceConfig.name}"/></h1>
<form method="post" action="${scTasks}/saveSourceConfigPopupAjax"
      onsubmit="fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))}).then(r => r.text())
        .then(t => document.getElementById('result').textContent = t.startsWith('{') ? t : 'Saved'); return false">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="workflowId" value="${wf.id}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${sourceConfig.name}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${sourceConfig.description}'/>"></label></p>
  <c:set var="workDirScript" value="${sourceConfig.workDirScript}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/source/workDirField.jspf" %>
  <%@ include file="/WEB-INF/jsps/admin/project/source/propSheetFields.jspf" %>
  <p><input type="submit" value="Save"></p>
</form>
<pre id="result" class="error"></pre>
<c:if test="${not empty wf}">
<h2>Sources of <c:out value="${wf.name}"/></h2>
<table>
  <c:forEach var="sc" items="${wf.buildProfile.sourceConfigs}">
  <tr><td><a href="${scTasks}/viewSourceConfig?sourceConfigId=${sc.id}"><c:out value="${sc.name}"/></a></td>
      <td><a href="${scTasks}/moveSourceConfigAjax?sourceConfigId=${sc.id}&amp;sequence=${sc.sequence - 1}" onclick="fetch(this.href).then(() => location.reload()); return false">Up</a>
          <a href="${scTasks}/deleteSourceConfigAjax?sourceConfigId=${sc.id}" onclick="fetch(this.href).then(() => location.href = '${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflow?workflowId=${wf.id}'); return false">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${scTasks}/newTemplatedSourceConfig?workflowId=${wf.id}">Add a source</a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflow?workflowId=${wf.id}">Back to the process</a></p>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
