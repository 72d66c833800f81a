<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New source for <c:out value="${workflow.name}"/>: choose a source template</h1>
<form method="post" action="${ctx}/tasks/admin/project/source/SourceConfigTasks/selectSourceConfigTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="t" items="${sourceConfigTemplateList}">
  <p><label><input type="radio" name="sourceConfigTemplateId" value="${t.id}"> <c:out value="${t.name}"/></label> <c:out value="${t.description}"/></p>
  </c:forEach>
  <c:if test="${empty sourceConfigTemplateList}"><p>The project template has no source template.</p></c:if>
  <p><ub:message field="sourceConfigTemplateId" cssClass="error"/> <input type="submit" value="Next"></p>
</form>
<form method="post" action="${ctx}/tasks/admin/project/source/SourceConfigTasks/cancelSourceConfigPopup"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
