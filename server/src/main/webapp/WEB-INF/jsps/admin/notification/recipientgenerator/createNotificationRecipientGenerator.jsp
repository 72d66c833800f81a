<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.web.util.DomainUtil" %>
<% request.setAttribute("generatorTypes", DomainUtil.getInstance().getDomainImplsForType("NotificationRecipientGenerator")); %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/recipientgenerator/NotificationRecipientGeneratorTasks"/>
<h1>New recipient generator</h1>
<form method="post" action="${tasks}/newNotificationRecipientGenerator">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="type" items="${generatorTypes}">
  <p><label><input type="radio" name="notificationRecipientGeneratorType" value="<c:out value="${type.getProperty('type-name')}"/>"> <c:out value="${type.name}"/></label> - <c:out value="${type.description}"/></p>
  </c:forEach>
  <p><input type="submit" value="Next"> <a href="${tasks}/viewList">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
