<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/templates/TemplateTasks"/>
<h1>Notification template <c:out value="${template.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${template.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${template.description}'/>"></label></p>
  <p><label>Template<br><textarea name="templateText" rows="16" cols="80"><c:out value="${template.templateText}"/></textarea></label> <ub:message field="templateText" cssClass="error"/></p>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelTemplate?cid=${cid}">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<p><c:out value="${template.description}"/></p>
<pre><c:out value="${template.templateText}"/></pre>
<p><a href="${tasks}/editTemplate?cid=${cid}">Edit</a> | <a href="${tasks}/doneTemplate?cid=${cid}">Done</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
