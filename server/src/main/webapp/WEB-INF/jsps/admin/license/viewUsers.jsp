<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>License use</h1>
<%@ include file="/WEB-INF/jsps/admin/license/licenseStatus.jspf" %>
<p>Licenses available: <c:out value="${licensesAvailable}"/>; needed: <c:out value="${licensesNeeded}"/>
 (a committer needs one for <c:out value="${committerStaleDays}"/> days after a commit).</p>
<table>
  <tr><th>Committer</th><th>Last commit</th><th>License</th><th>Needs one</th></tr>
  <c:forEach var="committer" items="${committers}">
  <tr><td><c:out value="${committer.name}"/></td><td><fmt:formatDate value="${committer.lastCommitDate}" type="both"/></td>
      <td><c:out value="${committer.licensed ? committer.licenseType : ''}"/></td><td>${committer.licenseNeeded}</td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
