<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/repository/RepositoryTasks"/>
<c:if test="${not empty sessionScope.saveMessage}"><p><c:out value="${sessionScope.saveMessage}"/></p><c:remove var="saveMessage" scope="session"/></c:if>
<h1>Repository <c:out value="${empty repo ? plugin.name : repo.name}"/></h1>
<form method="post" action="${tasks}/saveRepositoryAjax">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${repo.name}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${repo.description}'/>"></label></p>
  <c:if test="${empty repo}"><input type="hidden" name="pluginId" value="${plugin.id}"><%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %></c:if>
  <c:set var="fieldDefs" value="${propSheetDef.propDefList}"/><c:set var="fieldValues" value="${propLookup}"/><c:set var="propPrefix" value="property:"/>
  <%@ include file="/WEB-INF/jsps/admin/propSheetFields.jspf" %>
  <p><input type="submit" value="Save"> <a href="${tasks}/${empty repo ? 'doneRepository' : 'cancelRepository'}?cid=${cid}">Cancel</a></p>
</form>
<c:if test="${not empty repo}">
<p><c:if test="${supportsTriggers}"><a href="${tasks}/viewRepositoryTrigger?cid=${cid}&amp;repositoryId=${repo.id}">Trigger</a> | </c:if>
   <a href="${tasks}/viewSecurity?cid=${cid}&amp;repositoryId=${repo.id}">Security</a>
 | <a href="${tasks}/doneRepository?cid=${cid}">Done</a></p>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
