<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<% request.setAttribute("authTokens", SecurityConfiguration.getAuthTokenFactory().getAllAuthTokens()); %>
<h1>Authentication tokens of <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<jsp:useBean id="expires" class="java.util.Date"/>
<table>
  <tr><th>Token</th><th>Expires</th><th></th></tr>
  <c:forEach var="t" items="${authTokens}"><c:if test="${t.user.id == user.securityUserId}">
  <c:set target="${expires}" property="time" value="${t.expiration}"/>
  <tr><td><c:out value="${t.token}"/></td><td><c:choose><c:when test="${t.expiration > 0}"><fmt:formatDate value="${expires}" type="both"/></c:when><c:otherwise>never</c:otherwise></c:choose></td>
      <td><form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/removeAuthToken"><input type="hidden" name="authTokenId" value="${t.id}"><input type="submit" value="Remove"></form></td></tr>
  </c:if></c:forEach>
</table>
<c:choose>
<c:when test="${add_auth == 'true'}">
<form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/saveAuthToken">
  <p><label>Description <input type="text" name="description"></label></p>
  <p><label>Expires (date and time as <c:out value="${shortDateTimeFormat.toPattern()}"/>, or -1 for never) <input type="text" name="duration"></label> <ub:message field="duration" cssClass="error"/></p>
  <p><input type="submit" value="Create"> <a href="${ctx}/tasks/dashboard/UserProfileTasks/viewAuthTokens">Cancel</a></p>
</form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/dashboard/UserProfileTasks/addAuthToken">Create a token</a></p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
