<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Requests of context <c:out value="${buildRequest.requestBatchId}"/>: <c:out value="${contextStatus.name}"/></h1>
<p>Each row holds the requests at one depth; a dependency request follows the request that asked for it.</p>
<table>
  <c:forEach var="row" items="${requestGraph.rows}">
  <tr><c:forEach var="v" items="${row}"><c:set var="r" value="${v.data}"/>
    <td><a href="${ctx}/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=${r.id}"><c:out value="${r.id}"/></a>
      <c:out value="${r.project.name} - ${r.workflow.name}"/><br><c:out value="${r.status}"/>
      <c:if test="${not empty r.buildLife}"><br><a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${r.buildLife.id}">build life <c:out value="${r.buildLife.id}"/></a></c:if>
      <c:if test="${not empty v.incomingArcsVertexArray}"><br>asked for by <c:forEach var="p" items="${v.incomingArcsVertexArray}"><c:out value="${p.data.id}"/> </c:forEach></c:if></td>
  </c:forEach></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
