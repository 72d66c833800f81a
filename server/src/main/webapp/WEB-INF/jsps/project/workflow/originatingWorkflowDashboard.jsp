<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Process <c:out value="${workflow.name}"/></h1>
<p>Project <a href="${ctx}/tasks/project/ProjectTasks/viewDashboard?projectId=${workflow.project.id}"><c:out value="${workflow.project.name}"/></a>
 | <a href="${ctx}/tasks/admin/project/workflow/WorkflowTasks/viewWorkflowMain?workflowId=${workflow.id}">Configure</a>
 | <a href="${ctx}/tasks/myactivity/MyActivityTasks/viewMyWorkflowActivity?workflowId=${workflow.id}">Activity</a></p>
<c:if test="${not empty buildableErrorMessage}"><p class="error"><c:out value="${buildableErrorMessage}"/></p></c:if>
<c:if test="${not empty workflowResultSummary}"><p>Recent results: <c:out value="${workflowResultSummary.successCount}"/> of <c:out value="${workflowResultSummary.totalCount}"/> succeeded (<c:out value="${workflowResultSummary.successPercent}"/>%), average duration <c:out value="${workflowResultSummary.avgDuration}"/></p></c:if>
<h2>Build</h2>
<form method="post" action="${ctx}/tasks/project/WorkflowTasks/buildProject">
  <input type="hidden" name="workflowId" value="${workflow.id}">
  <p><label><input type="checkbox" name="forced" value="true" ${nonforced ? '' : 'checked'}> Force the build</label></p>
  <c:if test="${not empty buildConfigurationList}">
  <p><label>Configuration <select name="buildConfigurationId"><option value="">(none)</option>
    <c:forEach var="bc" items="${buildConfigurationList}"><option value="${bc.id}"><c:out value="${bc.name}"/></option></c:forEach>
  </select></label></p>
  </c:if>
  <p><label><input type="checkbox" name="delayed" value="true" ${delayed}> Delay until</label>
     <input type="text" name="delayDateTime" placeholder="MM/dd/yyyy hh:mm" value="<c:out value='${delayDateTime}'/>">
     <select name="delayMeridiem"><option>AM</option><option ${delayMeridiem == 'PM' ? 'selected' : ''}>PM</option></select>
     <ub:message field="delayDateTime" cssClass="error"/></p>
  <c:forEach var="prop" items="${workflow.requestPropertyList}">
  <p><label><c:out value="${prop.name}"/> <input type="text" name="property:${prop.name}"></label></p>
  </c:forEach>
  <p><input type="submit" value="Build"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
