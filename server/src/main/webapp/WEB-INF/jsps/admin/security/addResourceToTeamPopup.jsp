<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Add resources to team <c:out value="${teamSpace.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/TeamTasks/addResource">
  <input type="hidden" name="teamSpaceId" value="${teamSpace.id}">
  <c:choose>
  <c:when test="${empty resourceType}">
  <p><label>Resource type <select name="resourceTypeId"><c:forEach var="t" items="${resourceTypeList}"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach></select></label></p>
  <p><input type="submit" value="Next"></p>
  </c:when>
  <c:otherwise>
  <input type="hidden" name="resourceTypeId" value="${resourceType.id}">
  <p><label>Resource role <select name="resourceRoleId"><option value="">(none)</option><c:forEach var="rr" items="${resourceRoleList}"><option value="${rr.id}"><c:out value="${rr.name}"/></option></c:forEach></select></label></p>
  <c:forEach var="res" items="${resourceList}"><label><input type="checkbox" name="resourceId" value="${res.id}"> <c:out value="${res.name}"/></label><br></c:forEach>
  <p><input type="submit" value="Add"></p>
  </c:otherwise>
  </c:choose>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
