<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Import dependencies</h1>
<p>The XML names the dependencies of one build process; it replaces that process's dependencies.</p>
<form onsubmit="fetch('${ctx}/rest2/projects/' + this.projectId.value + '/buildProcesses/' + this.workflowId.value + '/dependencies',
        {method: 'PUT', headers: {'Content-Type': 'application/xml'}, body: this.xml.value})
        .then(r => r.text().then(t => document.getElementById('result').textContent = r.status + ' ' + t)); return false">
  <p><label>Project id <input type="text" name="projectId" value="<c:out value='${param.projectId}'/>"></label>
     <label>Build process id <input type="text" name="workflowId" value="<c:out value='${param.workflowId}'/>"></label></p>
  <p><textarea name="xml" rows="15" cols="80"></textarea></p>
  <p><input type="submit" value="Import"></p>
</form>
<pre id="result"></pre>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
