<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.notification.NotificationSchemeFactory, com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory" %>
<%
    request.setAttribute("notificationSchemes", NotificationSchemeFactory.getInstance().restoreAll());
    request.setAttribute("priorityScripts", WorkflowPriorityScriptFactory.getInstance().restoreAll());
%>
<c:set var="isNew" value="${empty workflow}"/>
<h1><c:out value="${isNew ? 'New process' : 'Edit process'}"/> from template <c:out value="${workflowTemplate.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/project/workflow/WorkflowTasks/saveWorkflow">
  <input type="hidden" name="cid" value="${cid}">
  <c:if test="${isNew}"><input type="hidden" name="projectId" value="${project.id}"></c:if>
  <c:if test="${!isNew}"><input type="hidden" name="workflowId" value="${workflow.id}"></c:if>
  <p><label>Name <input type="text" name="name" value="<c:out value='${isNew ? param.name : workflow.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${isNew ? param.description : workflow.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <p><label>Notification scheme <select name="notificationSchemeId"><option value="">(none)</option>
    <c:forEach var="s" items="${notificationSchemes}"><option value="${s.id}" ${s.id == workflow.notificationScheme.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach>
  </select></label></p>
  <p><label>Priority <select name="priority">
    <c:forEach var="s" items="${priorityScripts}"><option value="${s.id}" ${s.id == workflow.workflowPriorityScript.id ? 'selected' : ''}><c:out value="${s.name}"/></option></c:forEach>
  </select></label> <ub:message field="priority" cssClass="error"/></p>
  <c:if test="${workflowTemplate.originating}">
  <p><label><input type="checkbox" name="skipQuietPeriod" value="true" ${workflow.skippingQuietPeriod ? 'checked' : ''}> Skip the quiet period</label></p>
  </c:if>
  <c:if test="${isNew}"><%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %></c:if>
  <c:set var="propertyTemplates" value="${workflowTemplate.configurationPropertyList}"/>
  <%@ include file="/WEB-INF/jsps/admin/project/propertyFields.jspf" %>
  <p><ub:message field="workflow" cssClass="error"/> <ub:message field="properties" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
