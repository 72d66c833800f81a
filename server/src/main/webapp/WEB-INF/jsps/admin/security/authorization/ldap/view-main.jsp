<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authorization/ldap/LDAPAuthorizationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmTop.jspf" %>
  <p>Read the groups either from an attribute of the user entry, or by a search (name, base and filter).</p>
  <c:forTokens var="f" items="group-attribute,group-name,group-base,group-search" delims=",">
  <p><label>${f} <input type="text" name="${f}" value="<c:out value='${authRealmProps[f]}'/>"></label> <ub:message field="${f}" cssClass="error"/></p>
  </c:forTokens>
  <p><label><input type="checkbox" name="group-search-subtree" value="true" ${authRealmProps['group-search-subtree'] == 'true' ? 'checked' : ''}> group-search-subtree</label></p>
  <c:set var="mapperField" value="group-mapper"/>
  <%@ include file="/WEB-INF/jsps/admin/security/authorization/groupMapper.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmBottom.jspf" %>
