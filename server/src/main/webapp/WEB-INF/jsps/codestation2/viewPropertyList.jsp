<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="p" value="${codestationProject}"/>
<h1>Properties of <c:out value="${p.name}"/></h1>
<table>
  <tr><th>Name</th><th>Value</th><th>Description</th><th></th></tr>
  <c:forEach var="prop" items="${p.propertyArray}" varStatus="s">
  <tr><td><c:out value="${prop.name}"/></td><td><c:out value="${prop.displayValue}"/></td><td><c:out value="${prop.description}"/></td>
      <td><a href="${ctx}/tasks/codestation2/CodestationTasks/editProperty?cid=${cid}&amp;csProjectPropSeq=${s.index}">Edit</a>
        | <a href="${ctx}/tasks/codestation2/CodestationTasks/removeProperty?cid=${cid}&amp;csProjectPropSeq=${s.index}">Remove</a></td></tr>
  </c:forEach>
</table>
<c:set var="prop" value="${requestScope.csProjectProp}"/>
<c:choose>
<c:when test="${mode == 'edit'}">
<h2><c:out value="${empty prop.name ? 'New property' : prop.name}"/></h2>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/saveProperty">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${prop.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${prop.description}'/>"></label></p>
  <p><label>Value <input type="text" name="value" value="<c:out value='${prop.value}'/>"></label> <ub:message field="value" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/codestation2/CodestationTasks/cancelProperty"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/codestation2/CodestationTasks/newProperty?cid=${cid}">Add property</a></p></c:otherwise>
</c:choose>
<p><a href="${ctx}/tasks/codestation2/CodestationTasks/viewCodestationProject?codestationProjectId=${p.id}">Back to the project</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
