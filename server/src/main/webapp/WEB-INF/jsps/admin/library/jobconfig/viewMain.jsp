<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/library/jobconfig/LibraryJobConfigTasks"/>
<c:set var="job" value="jobConfigId=${jobConfig.id}"/>
<h1>Job <c:out value="${jobConfig.name}"/></h1>
<p><c:out value="${jobConfig.description}"/></p>
<p><a href="${tasks}/editMain?${job}">Edit</a> | <a href="${tasks}/viewSecurity?${job}">Security</a> | <a href="${tasks}/viewList">All jobs</a></p>
<h2>Steps</h2>
<table>
  <tr><th>#</th><th>Name</th><th>Active</th><th></th></tr>
  <c:forEach var="step" items="${jobConfig.stepConfigArray}" varStatus="s">
  <c:set var="st" value="${job}&amp;stepConfigId=${step.id}"/>
  <tr><td>${s.count}</td><td><a href="${tasks}/viewStep?${st}"><c:out value="${step.name}"/></a></td><td>${step.active}</td>
      <td><a href="${tasks}/editStep?${st}">Edit</a>
          <a href="${tasks}/selectStepType?${job}&amp;stepIndex=${s.index}">Insert before</a>
          <c:if test="${!s.first}"><a href="${tasks}/moveStepUp?${st}">Up</a></c:if>
          <c:if test="${!s.last}"><a href="${tasks}/moveStepDown?${st}">Down</a></c:if>
          <a href="${tasks}/${step.active ? 'deactivateStep' : 'activateStep'}?${st}">${step.active ? 'Deactivate' : 'Activate'}</a>
          <a href="${tasks}/copyStep?${st}">Copy</a>
          <a href="${tasks}/copyStepToClipboard?${st}">To clipboard</a>
          <a href="${tasks}/deleteStep?${st}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/selectStepType?${job}">Add step</a></p>
<c:if test="${not empty sessionScope.clipboard}">
<c:forEach var="group" items="${sessionScope.clipboard.getGroups(true)}">
<p>Clipboard: <c:out value="${group.displayName}"/> (<c:out value="${group.objectDisplayNameString}"/>)
  <a href="${tasks}/pasteFromClipboard?${job}&amp;clipboard-param-group-name=${group.uniqueName}">Paste</a>
  <a href="${tasks}/pasteAndRemoveFromClipboard?${job}&amp;clipboard-param-group-name=${group.uniqueName}">Paste and remove</a></p>
</c:forEach>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
