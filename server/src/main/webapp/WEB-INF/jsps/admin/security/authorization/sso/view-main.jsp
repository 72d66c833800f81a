<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="realmTasks" value="${ctx}/tasks/admin/security/authorization/sso/SingleSignOnAuthorizationRealmTasks"/>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmTop.jspf" %>
  <p><label>Groups header <input type="text" name="groupHeaderName" value="<c:out value="${authRealmProps['groups-header']}"/>"></label> <ub:message field="groupHeaderName" cssClass="error"/></p>
  <c:set var="mapperField" value="groupMapper"/>
  <%@ include file="/WEB-INF/jsps/admin/security/authorization/groupMapper.jspf" %>
<%@ include file="/WEB-INF/jsps/admin/security/authorization/realmBottom.jspf" %>
