<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/broker/BrokerTasks"/>
<h1>Untrusted agent certificates</h1>
<c:if test="${not empty untrustedCertsException}"><p class="error"><c:out value="${untrustedCertsException.message}"/></p></c:if>
<table>
  <tr><th>Subject</th><th>Issuer</th><th>Expires</th><th></th></tr>
  <c:forEach var="cert" items="${untrustedCerts}"><c:set var="x509" value="${cert.certificates[0]}"/>
  <tr><td><c:out value="${x509.subjectDN}"/></td><td><c:out value="${x509.issuerDN}"/></td><td><fmt:formatDate value="${x509.notAfter}" type="both"/></td>
      <td><a href="${tasks}/viewTrustCert?hashCode=${cert.hashCode()}">Trust</a></td></tr>
  </c:forEach>
</table>
<c:if test="${empty untrustedCerts}"><p>None.</p></c:if>
<p><a href="${tasks}/viewBroker">Back to the broker</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
