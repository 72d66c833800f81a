<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory, com.torrotix.ubuild.domain.security.UBuildUser" %>
<% request.setAttribute("subscriptions", NotificationSubscriptionFactory.getInstance().restoreAllForUser((UBuildUser) request.getAttribute("user"))); %>
<h1>Notification subscriptions of <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<table>
  <tr><th>Subscribed to</th><th>Event</th></tr>
  <c:forEach var="s" items="${subscriptions}">
  <tr><td><c:out value="${s.subscribedObject.name}"/></td><td><c:out value="${s.event}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${empty subscriptions}"><p>No subscriptions.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
