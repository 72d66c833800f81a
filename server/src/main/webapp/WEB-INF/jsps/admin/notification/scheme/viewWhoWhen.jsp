<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/notification/scheme/NotificationSchemeTasks"/>
<c:set var="ww" value="${notificationSchemeWhoWhen}"/>
<h1>Notification scheme <c:out value="${notificationScheme.name}"/>: who and when</h1>
<c:choose>
<c:when test="${mode == 'edit' and not empty notificationSchemeMediumTemplate}">
<%@ page import="com.torrotix.ubuild.domain.notification.NotificationMediumEnum, com.torrotix.ubuild.domain.template.TemplateFactory" %>
<% request.setAttribute("media", NotificationMediumEnum.getEnumArray()); request.setAttribute("templates", TemplateFactory.getInstance().restoreAll()); %>
<h2>Medium and template</h2>
<form method="post" action="${tasks}/saveMediumTemplate">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Medium <select name="notificationMediumName">
    <c:forEach var="m" items="${media}"><option value="${m.name}" ${m == notificationSchemeMediumTemplate.mediumEnum ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach>
  </select></label> <ub:message field="notificationMediumName" cssClass="error"/></p>
  <p><label>Template <select name="template_id">
    <c:forEach var="t" items="${templates}"><option value="${t.id}" ${t.id == notificationSchemeMediumTemplate.template.id ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach>
  </select></label> <ub:message field="template_id" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelMediumTemplate"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:when test="${mode == 'edit'}">
<%@ page import="com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelectorFactory, com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorFactory" %>
<% request.setAttribute("selectors", ScriptedWorkflowCaseSelectorFactory.getInstance().restoreAll()); request.setAttribute("generators", NotificationRecipientGeneratorFactory.getInstance().restoreAll()); %>
<form method="post" action="${tasks}/saveWhoWhen">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>When <select name="workflowCaseSelectorId">
    <c:forEach var="s" items="${selectors}"><option value="${s.id}" ${s.id == ww.whenSelector.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach>
  </select></label> <ub:message field="workflowCaseSelectorId" cssClass="error"/></p>
  <c:forEach var="who" items="notificationRecipientGeneratorId,notificationRecipientCcGeneratorId,notificationRecipientBccGeneratorId" varStatus="k">
  <c:set var="current" value="${k.index == 0 ? ww.whoGenerator : (k.index == 1 ? ww.whoCcGenerator : ww.whoBccGenerator)}"/>
  <p><label>${k.index == 0 ? 'To' : (k.index == 1 ? 'Cc' : 'Bcc')} <select name="${who}"><c:if test="${k.index > 0}"><option value="">(none)</option></c:if>
    <c:forEach var="g" items="${generators}"><option value="${g.id}" ${g.id == current.id ? 'selected' : ''}><c:out value="${g.name}"/></option></c:forEach>
  </select></label> <ub:message field="${who}" cssClass="error"/></p>
  </c:forEach>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${tasks}/cancelWhoWhen"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<table>
  <tr><th>When</th><td><c:out value="${ww.whenSelector.name}"/></td></tr>
  <tr><th>To</th><td><c:out value="${ww.whoGenerator.name}"/></td></tr>
  <tr><th>Cc</th><td><c:out value="${ww.whoCcGenerator.name}"/></td></tr>
  <tr><th>Bcc</th><td><c:out value="${ww.whoBccGenerator.name}"/></td></tr>
</table>
<p><a href="${tasks}/editWhoWhen?cid=${cid}">Edit</a> | <a href="${tasks}/viewNotificationScheme?cid=${cid}">Back to the scheme</a></p>
<h2>Media and templates</h2>
<table>
  <tr><th>Medium</th><th>Template</th><th></th></tr>
  <c:forEach var="mt" items="${ww.mediumTemplateArray}" varStatus="s">
  <tr><td><c:out value="${mt.mediumEnum.name}"/></td><td><c:out value="${mt.template.name}"/></td>
      <td><a href="${tasks}/deleteMediumTemplate?cid=${cid}&amp;notificationSchemeMediumTemplateSeq=${s.index}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newMediumTemplate?cid=${cid}">Add</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
