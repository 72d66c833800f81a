<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorMain.jspf" %>
<h2>Groups</h2>
<c:choose>
<c:when test="${mode == 'edit'}"><p><c:forEach var="g" items="${groupList}">
  <label><input type="checkbox" name="group_${g.id}" value="${g.id}" ${gen.hasGroup(g) ? 'checked' : ''}> <c:out value="${g.name}"/></label>
</c:forEach></p></c:when>
<c:otherwise><ul><c:forEach var="g" items="${gen.groups}"><li><c:out value="${g.name}"/></li></c:forEach></ul></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
