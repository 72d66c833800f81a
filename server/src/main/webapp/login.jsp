<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ub" uri="/WEB-INF/tlds/web-tags.tld" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty sessionScope.booted}"><p class="error"><c:out value="${sessionScope.booted}"/></p></c:if>
<p class="error"><ub:message field="message" cssClass="error"/></p>
<form method="post" action="${pageContext.request.contextPath}/tasks/admin/security/LoginTasks/authenticate">
  <p><label>User name <input type="text" name="param_username" value="<c:out value='${param.param_username}'/>" autofocus></label></p>
  <p><label>Password <input type="password" name="param_password"></label></p>
  <p><label><input type="checkbox" name="param_remember_me" value="true"> Remember my sign-in</label></p>
  <p><input type="submit" name="login" value="Sign in"></p>
</form>
</body>
</html>
