<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authentication/ldap/LDAPAuthenticationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmTop.jspf" %>
  <c:forTokens var="f" items="context-factory,url,user-base,user-search,name-attribute,email-attribute,im-attribute,allowed-user-patterns,blocked-user-patterns" delims=",">
  <c:set var="v" value="${empty authRealmProps[f] && f == 'context-factory' ? 'com.sun.jndi.ldap.LdapCtxFactory' : authRealmProps[f]}"/>
  <p><label>${f} <input type="text" name="${f}" value="<c:out value='${v}'/>"></label> <ub:message field="${f}" cssClass="error"/></p>
  </c:forTokens>
  <c:forTokens var="f" items="user-search-subtree,user-search-case-sensitive,manual-user-import" delims=",">
  <p><label><input type="checkbox" name="${f}" value="true" ${authRealmProps[f] == 'true' ? 'checked' : ''}> ${f}</label></p>
  </c:forTokens>
  <p><label><input type="checkbox" name="useConnectionUser" value="true" ${empty authRealmProps['connection-name'] ? '' : 'checked'}> Connect as</label>
     <input type="text" name="connection-name" value="<c:out value="${authRealmProps['connection-name']}"/>">
     <label>password <input type="password" name="connection-password" value="${empty authRealmProps['connection-password'] ? '' : '****'}"></label>
     <ub:message field="connection-name" cssClass="error"/> <ub:message field="connection-password" cssClass="error"/></p>
  <p><ub:message field="user-pattern" cssClass="error"/></p>
<%@ include file="/WEB-INF/jsps/admin/security/authentication/realmBottom.jspf" %>
