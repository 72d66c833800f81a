<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/status/StatusTasks"/>
<h1>Status <c:out value="${status.name}"/></h1>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${tasks}/saveStatus">
  <c:if test="${not empty status}"><input type="hidden" name="statusId" value="${status.id}"></c:if>
  <c:choose>
  <c:when test="${status.locked}"><input type="hidden" name="name" value="<c:out value='${status.name}'/>"></c:when>
  <c:otherwise><p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? status.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p></c:otherwise>
  </c:choose>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? status.description : param.description}'/>"></label></p>
  <p><label>Color <input type="text" name="color" value="<c:out value='${empty param.color ? status.color : param.color}'/>"></label></p>
  <c:if test="${empty status}">
  <%@ page import="com.torrotix.ubuild.domain.cleanup.CleanupConfig" %>
  <% request.setAttribute("cleanupTypes", CleanupConfig.getCleanupTypeArray()); %>
  <p><label>Cleanup <select name="cleanupType"><c:forEach var="t" items="${cleanupTypes}"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach></select></label></p>
  <p><label>Days to keep (empty: forever) <input type="text" name="keepDays" value="<c:out value='${param.keepDays}'/>"></label> <ub:message field="keepDays" cssClass="error"/></p>
  <p><label>Youngest to keep (empty: all) <input type="text" name="keepYoungest" value="<c:out value='${param.keepYoungest}'/>"></label> <ub:message field="keepYoungest" cssClass="error"/></p>
  </c:if>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelStatus">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<p><c:out value="${status.description}"/> (<c:out value="${status.color}"/>)</p>
<p><a href="${tasks}/editStatus?statusId=${status.id}">Edit</a> | <a href="${tasks}/cancelStatus">Close</a></p>
</c:otherwise>
</c:choose>
</body>
</html>
