<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Secondary process of the dependencies <input type="text" name="workflowName" value="<c:out value='${sc.workflowName}'/>"></label> <ub:message field="workflowName" cssClass="error"/></p>
<p><label><input type="checkbox" name="failIfNotFound" value="true" ${sc.failIfNotFound ? 'checked' : ''}> Fail when a dependency lacks it</label>
  <label><input type="checkbox" name="runOnDepHierarchy" value="true" ${sc.runOnDepHierarchy ? 'checked' : ''}> Run on all levels of dependencies</label></p>
<p><label>Strategy <select name="strategy"><c:forEach var="s" items="queue-requests,wait-for-workflow,parallel-wait"><option ${s == sc.executionStrategy ? 'selected' : ''}>${s}</option></c:forEach></select></label>
  <ub:message field="strategy" cssClass="error"/></p>
<p><label>Properties, one name=value a line<br><textarea name="property-map" rows="4" cols="60"><c:forEach var="n" items="${sc.propertyNames}"><c:out value="${n}=${sc.getProperty(n)}"/>
</c:forEach></textarea></label></p>
