<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks"/>
<h1><c:out value="${empty jobConfig ? 'New job' : jobConfig.name}"/></h1>
<form method="post" action="${tasks}/saveMain">
  <c:if test="${not empty jobConfig}"><input type="hidden" name="jobConfigId" value="${jobConfig.id}"></c:if>
  <p><label>Name <input type="text" name="name" value="<c:out value='${empty param.name ? jobConfig.name : param.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? jobConfig.description : param.description}'/>"></label></p>
  <c:if test="${empty jobConfig}"><%@ include file="/WEB-INF/jsps/admin/project/teamFields.jspf" %></c:if>
  <p><input type="submit" value="Save"> <a href="${tasks}/cancelMain<c:if test='${not empty jobConfig}'>?jobConfigId=${jobConfig.id}</c:if>">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
