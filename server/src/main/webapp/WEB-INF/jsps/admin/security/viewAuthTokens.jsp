<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration" %>
<% request.setAttribute("tokens", SecurityConfiguration.getAuthTokenFactory().getAllAuthTokens()); %>
<jsp:useBean id="expires" class="java.util.Date"/>
<h1>Authentication tokens</h1>
<table>
  <tr><th>User</th><th>Token</th><th>Expires</th><th></th></tr>
  <c:forEach var="t" items="${tokens}">
  <c:set target="${expires}" property="time" value="${t.expiration}"/>
  <tr><td><c:out value="${t.user.name}"/></td><td><c:out value="${t.token}"/></td>
      <td>${t.expiration < 0 ? 'never' : ''}<c:if test="${t.expiration >= 0}"><fmt:formatDate value="${expires}" type="both"/></c:if></td>
      <td><a href="${ctx}/tasks/admin/security/AuthTokenTasks/removeAuthToken?authTokenId=${t.id}">Remove</a></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${add_auth == 'true'}">
<form method="post" action="${ctx}/tasks/admin/security/AuthTokenTasks/saveAuthToken">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>User name <input type="text" name="userName"></label> <ub:message field="userName" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description"></label></p>
  <p><label>Expires (a date, or -1 for never) <input type="text" name="duration" value="-1"></label> <ub:message field="duration" cssClass="error"/></p>
  <p><input type="submit" value="Create"></p>
</form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/admin/security/AuthTokenTasks/createAuthToken">New token</a></p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
