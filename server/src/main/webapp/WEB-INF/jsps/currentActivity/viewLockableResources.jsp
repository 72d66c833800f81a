<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.Map, com.google.gson.GsonBuilder, com.google.gson.ToNumberPolicy, com.torrotix.ubuild.web.rest.currentactivity.CurrentActivityJSONRenderer" %>
<% request.setAttribute("resources", new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(new CurrentActivityJSONRenderer().lockableResourcesActivityToSimpleJSON().toString(), Map.class)); %>
<h1>Lockable resources in use</h1>
<%@ include file="/WEB-INF/jsps/currentActivity/tabs.jspf" %>
<table>
  <tr><th>Resource</th><th>Description</th><th>Use</th><th>Held by</th></tr>
  <c:forEach var="r" items="${resources.lockableResources}">
  <tr><td><c:out value="${r.lockableResName}"/></td><td><c:out value="${r.lockableResDesc}"/></td><td><c:out value="${r.lockableResUseStatus}"/></td>
      <td><c:forEach var="l" items="${r.lockableResInUseBy}"><c:choose>
        <c:when test="${l.canViewWorkflow && not empty l.id}"><a href="${ctx}/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=<fmt:formatNumber value='${l.id}' groupingUsed='false'/>"><c:out value="${l.name}"/></a></c:when>
        <c:otherwise><c:out value="${l.name}"/></c:otherwise></c:choose><br></c:forEach></td></tr>
  </c:forEach>
</table>
<c:if test="${empty resources.lockableResources}"><p>No lockable resource is in use.</p></c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
