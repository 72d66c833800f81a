<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ub" uri="/WEB-INF/tlds/web-tags.tld" %>
<%@ page import="com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory" %>
<% request.setAttribute("workDirScripts", WorkDirScriptFactory.getInstance().restoreAll()); %>
<%-- Step fields of a set-working-directory step (it takes no name). --%>
<c:set var="sc" value="${requestScope.stepConfig}"/><c:set var="dis" value="${mode == 'edit' ? '' : 'disabled'}"/>
<p><label>Working directory <select name="workDirScriptId" ${dis}><c:forEach var="w" items="${workDirScripts}"><option value="${w.id}" ${w.id == sc.workDirScript.id ? 'selected' : ''}><c:out value="${w.name}"/></option></c:forEach></select></label>
  <ub:message field="workDirScriptId" cssClass="error"/></p>
<p><label><input type="checkbox" name="releasingPriorLocks" value="true" ${sc.releasingPriorLocks ? 'checked' : ''} ${dis}> Release the locks on earlier directories</label></p>
<%@ include file="/WEB-INF/snippets/admin/steps/generic.jspf" %>
