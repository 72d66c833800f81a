<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<table>
  <tr><th>Job</th><th>Stamp step</th><th>Stamp</th></tr>
  <c:forEach var="wjc" items="${workflow.workflowDefinition.workflowJobConfigArray}">
  <c:forEach var="sc" items="${wjc.jobConfig.activeStepConfigArray}">
  <c:if test="${sc['class'].simpleName == 'StampStepConfig'}">
  <tr><td><c:out value="${wjc.name}"/></td><td><c:out value="${sc.name}"/></td><td><c:out value="${sc.rawValue}"/></td></tr>
  </c:if>
  </c:forEach>
  </c:forEach>
</table>
