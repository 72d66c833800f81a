<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.status.StatusFactory" %>
<% request.setAttribute("statusList", StatusFactory.getInstance().restoreAll()); %>
<p><label>Status <select name="statusId"><c:forEach var="s" items="${statusList}"><option value="${s.id}" ${s.id == sc.status.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label>
  <ub:message field="statusId" cssClass="error"/></p>
