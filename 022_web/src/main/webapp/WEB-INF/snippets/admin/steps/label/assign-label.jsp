<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.label.LabelFactory" %>
<% request.setAttribute("labels", LabelFactory.getInstance().restoreAll()); %>
<p><label><input type="radio" name="scripted" value="false" ${empty sc.labelName ? 'checked' : ''} ${dis}> Label</label>
  <select name="labelId" ${dis}><option value="">(choose)</option><c:forEach var="l" items="${labels}"><option value="${l.id}" ${l.id == sc.label.id ? 'selected' : ''}><c:out value="${l.name}"/></option></c:forEach></select>
  <ub:message field="labelId" cssClass="error"/></p>
<p><label><input type="radio" name="scripted" value="true" ${empty sc.labelName ? '' : 'checked'} ${dis}> Label name (script)</label>
  <input type="text" name="labelName" value="<c:out value='${sc.labelName}'/>" ${dis}> <ub:message field="labelName" cssClass="error"/></p>
<p><label>Also label <select name="cascadeMode" ${dis}><c:forEach var="m" items="NONE,DEPENDENCIES_DIRECT,DEPENDENCIES_CASCADE"><option ${m == sc.cascadeMode ? 'selected' : ''}>${m}</option></c:forEach></select></label>
  <ub:message field="cascadeMode" cssClass="error"/></p>
<%@ include file="/WEB-INF/snippets/admin/steps/generic.jspf" %>
