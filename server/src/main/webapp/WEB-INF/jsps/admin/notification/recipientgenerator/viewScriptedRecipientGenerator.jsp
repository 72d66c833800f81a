<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorMain.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}"><p><label>Script<br><textarea name="script" rows="12" cols="80"><c:out value="${gen.script}"/></textarea></label> <ub:message field="script" cssClass="error"/></p></c:when>
<c:otherwise><pre><c:out value="${gen.script}"/></pre></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
