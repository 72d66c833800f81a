<%@ include file="/WEB-INF/jsps/admin/popupHeader.jspf" %>
<c:set var="tasks" value="${ctx}/tasks/admin/broker/BrokerTasks"/>
<h1>Trust certificate</h1>
<table>
  <c:forEach var="x509" items="${untrustedCert.certificates}">
  <tr><th>Subject</th><td><c:out value="${x509.subjectDN}"/></td></tr>
  <tr><th>Issuer</th><td><c:out value="${x509.issuerDN}"/></td></tr>
  <tr><th>Valid</th><td><fmt:formatDate value="${x509.notBefore}" type="both"/> - <fmt:formatDate value="${x509.notAfter}" type="both"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="${tasks}/trustCert">
  <input type="hidden" name="hashCode" value="${untrustedCert.hashCode()}">
  <p><label>Alias <input type="text" name="alias"></label></p>
  <p><input type="submit" value="Trust"> <a href="${tasks}/viewAgentCertificateManagement">Cancel</a></p>
</form>
</body>
</html>
