<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.label.LabelFactory" %>
<% request.setAttribute("labels", LabelFactory.getInstance().restoreAll()); %>
<p><label><input type="radio" name="scripted" value="false" ${empty sc.labelName ? 'checked' : ''}> Label</label>
  <select name="labelId"><option value="">(choose)</option><c:forEach var="l" items="${labels}"><option value="${l.id}" ${l.id == sc.label.id ? 'selected' : ''}><c:out value="${l.name}"/></option></c:forEach></select>
  <ub:message field="labelId" cssClass="error"/></p>
<p><label><input type="radio" name="scripted" value="true" ${empty sc.labelName ? '' : 'checked'}> Label name (script)</label>
  <input type="text" name="labelName" value="<c:out value='${sc.labelName}'/>"> <ub:message field="labelName" cssClass="error"/></p>
<p><label>Also label <select name="cascadeMode"><c:forEach var="m" items="NONE,DEPENDENCIES_DIRECT,DEPENDENCIES_CASCADE"><option ${m == sc.cascadeMode ? 'selected' : ''}>${m}</option></c:forEach></select></label>
  <ub:message field="cascadeMode" cssClass="error"/></p>
