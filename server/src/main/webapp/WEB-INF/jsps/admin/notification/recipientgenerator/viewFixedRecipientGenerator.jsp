<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorMain.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/notification/recipientgenerator/generatorEnd.jspf" %>
<c:set var="fixedTasks" value="${ctx}/tasks/admin/notification/recipientgenerator/FixedNotificationRecipientGeneratorTasks"/>
<c:if test="${mode != 'edit' and not gen['new']}">
<h2>Recipients</h2>
<c:choose>
<c:when test="${mode == 'editRecipients'}">
<form method="post" action="${fixedTasks}/saveFixedRecipients">
  <input type="hidden" name="cid" value="${cid}">
  <table>
    <tr><th>E-mail</th><th>XMPP</th></tr>
    <c:forEach var="r" items="${gen.recipients}" varStatus="s">
    <tr><td><input type="text" name="email${s.index}" value="<c:out value='${r.emailAddress}'/>"></td><td><input type="text" name="xmpp${s.index}" value="<c:out value='${r.imId}'/>"></td></tr>
    </c:forEach>
  </table>
  <p><input type="submit" value="Save"></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>E-mail</th><th>XMPP</th><th></th></tr>
  <c:forEach var="r" items="${gen.recipients}" varStatus="s">
  <tr><td><c:out value="${r.emailAddress}"/></td><td><c:out value="${r.imId}"/></td><td><a href="${fixedTasks}/removeFixedRecipient?cid=${cid}&amp;index=${s.index}">Remove</a></td></tr>
  </c:forEach>
</table>
<p><a href="${fixedTasks}/editFixedRecipients?cid=${cid}">Edit the recipients</a></p>
<form method="post" action="${fixedTasks}/addFixedRecipient">
  <input type="hidden" name="cid" value="${cid}">
  <label>E-mail <input type="text" name="email"></label> <label>XMPP <input type="text" name="xmpp"></label> <input type="submit" value="Add">
</form>
</c:otherwise>
</c:choose>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
