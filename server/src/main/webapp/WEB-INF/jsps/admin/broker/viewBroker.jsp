<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/broker/BrokerTasks"/>
<h1>Agent message broker</h1>
<c:if test="${not empty sessionScope.restartBrokerMsg}"><p><c:out value="${sessionScope.restartBrokerMsg}"/></p><c:remove var="restartBrokerMsg" scope="session"/></c:if>
<c:if test="${not empty sessionScope.trustCertMsg}"><p><c:out value="${sessionScope.trustCertMsg}"/></p><c:remove var="trustCertMsg" scope="session"/></c:if>
<c:if test="${not empty sessionScope.restartBrokerErr}"><p class="error"><c:out value="${sessionScope.restartBrokerErr}"/></p><c:remove var="restartBrokerErr" scope="session"/></c:if>
<c:if test="${not empty sessionScope.trustCertErr}"><p class="error"><c:out value="${sessionScope.trustCertErr}"/></p><c:remove var="trustCertErr" scope="session"/></c:if>
<c:choose>
<c:when test="${empty broker}"><p>No broker is running.</p></c:when>
<c:otherwise>
<p>Type: <c:out value="${broker.type}"/></p>
<c:if test="${broker.type.restartable}"><form method="post" action="${tasks}/restartBroker"><input type="submit" value="Restart the broker"></form></c:if>
</c:otherwise>
</c:choose>
<p><a href="${tasks}/viewAgentCertificateManagement">Agent certificates</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
