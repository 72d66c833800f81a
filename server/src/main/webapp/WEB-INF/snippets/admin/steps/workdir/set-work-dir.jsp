<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory" %>
<% request.setAttribute("workDirScripts", WorkDirScriptFactory.getInstance().restoreAll()); %>
<p><label>Working directory <select name="workDirScriptId"><c:forEach var="w" items="${workDirScripts}"><option value="${w.id}" ${w.id == sc.workDirScript.id ? 'selected' : ''}><c:out value="${w.name}"/></option></c:forEach></select></label>
  <ub:message field="workDirScriptId" cssClass="error"/></p>
<p><label><input type="checkbox" name="releasingPriorLocks" value="true" ${sc.releasingPriorLocks ? 'checked' : ''}> Release the locks on earlier directories</label></p>
