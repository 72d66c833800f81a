<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authentication/sso/SingleSignOnAuthenticationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmTop.jspf" %>
  <p><label>User header <input type="text" name="userHeaderName" value="<c:out value="${authRealmProps['user-header']}"/>"></label> <ub:message field="userHeaderName" cssClass="error"/></p>
  <p><label>Log-out URL <input type="text" name="logoutURL" value="<c:out value="${authRealmProps['logout-url']}"/>"></label> <ub:message field="logoutURL" cssClass="error"/></p>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmBottom.jspf" %>
