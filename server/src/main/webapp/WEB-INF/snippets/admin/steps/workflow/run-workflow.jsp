<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Secondary process <input type="text" name="workflowName" value="<c:out value='${sc.workflowName}'/>"></label> <ub:message field="workflowName" cssClass="error"/></p>
<p><label><input type="checkbox" name="wait" value="true" ${sc.waitForWorkflow ? 'checked' : ''}> Wait for it to end</label></p>
<p><label>Pass request properties <select name="passRequestProperties"><c:forEach var="p" items="NONE,MATCHING_NAMES,ALL"><option ${p == sc.passRequestProperties ? 'selected' : ''}>${p}</option></c:forEach></select></label>
  <ub:message field="passRequestProperties" cssClass="error"/></p>
<p><label>More properties, one name=value a line<br><textarea name="additionalProperties" rows="4" cols="60"><c:out value="${sc.additionalProperties}"/></textarea></label></p>
