<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.web.admin.step.StepSelectionTreeFactory" %>
<% request.setAttribute("stepTree", new StepSelectionTreeFactory().createTree()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks"/>
<h1>New step in job <c:out value="${jobConfig.name}"/></h1>
<form method="post" action="${tasks}/newStep">
  <input type="hidden" name="jobConfigId" value="${jobConfig.id}">
  <input type="hidden" name="stepIndex" value="<c:out value='${stepIndex}'/>">
  <ub:message field="stepSelection" cssClass="error"/>
  <c:forEach var="folder" items="${stepTree.entries}">
  <c:if test="${not empty folder.value}"><h2><c:out value="${folder.key}"/></h2>
  <c:forEach var="sel" items="${folder.value}">
  <p><label><input type="radio" name="stepSelection" value="<c:out value='${sel.id}'/>"> <c:out value="${sel.selectionName}"/></label> - <c:out value="${sel.description}"/></p>
  </c:forEach></c:if>
  </c:forEach>
  <p><input type="submit" value="Next"> <a href="${tasks}/viewMain?jobConfigId=${jobConfig.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
