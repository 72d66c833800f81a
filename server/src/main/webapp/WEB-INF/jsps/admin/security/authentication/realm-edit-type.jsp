<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.security.AuthenticationRealmType" %>
<% request.setAttribute("realmTypes", AuthenticationRealmType.values()); %>
<h1>New authentication realm: choose a type</h1>
<form method="post" action="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks/newAuthenticationRealm">
  <c:forEach var="t" items="${realmTypes}">
  <p><label><input type="radio" name="type-name" value="${t}"> <c:out value="${t.name}"/></label></p>
  </c:forEach>
  <p><input type="submit" value="Next"> <a href="${ctx}/tasks/admin/security/authentication/AuthenticationRealmTasks/cancelTypes">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
