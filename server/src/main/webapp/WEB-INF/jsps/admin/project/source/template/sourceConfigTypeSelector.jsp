<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>New source template: choose the source type</h1>
<form method="post" action="${ctx}/tasks/admin/project/source/template/SourceConfigTemplateTasks/selectSourceConfigType">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="p" items="${pluginList}">
  <p><label><input type="radio" name="pluginId" value="${p.id}"> <c:out value="${p.name}"/></label></p>
  </c:forEach>
  <c:if test="${empty pluginList}"><p>No source plug-in is installed.</p></c:if>
  <p><ub:message field="pluginId" cssClass="error"/> <input type="submit" value="Next"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
