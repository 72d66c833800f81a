<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.status.StatusFactory" %>
<% request.setAttribute("statusList", StatusFactory.getInstance().restoreAll()); %>
<p>Changes since the latest build life with <label>status <select name="statusName"><option value="">(use the script)</option>
  <c:forEach var="s" items="${statusList}"><option ${s.name == sc.startStatus.name ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></label>
  <ub:message field="statusName" cssClass="error"/></p>
<p><label>or status script <input type="text" name="status-script" value="<c:out value='${sc.startStatusScript}'/>"></label> <ub:message field="status-script" cssClass="error"/></p>
<p><label>and a stamp like <input type="text" name="stampValue" value="<c:out value='${sc.startStampPattern}'/>"></label></p>
<p><label><input type="checkbox" name="persistingChanges" value="true" ${empty sc || sc.persistingChanges ? 'checked' : ''}> Store the changes</label></p>
