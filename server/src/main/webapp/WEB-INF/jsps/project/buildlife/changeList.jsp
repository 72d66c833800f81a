<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="changeSets" value="${buildLife.changeSetArray}"/>
<table>
  <tr><th>User</th><th>Date</th><th>Repository id</th><th>Files</th><th>Comment</th></tr>
  <c:forEach var="sc" items="${changeSets}"><c:set var="cs" value="${sc.changeSet}"/>
  <tr><td><c:out value="${cs.repositoryUser.repositoryUserName}"/></td><td><fmt:formatDate value="${cs.date}" type="both"/></td>
      <td><c:out value="${cs.scmId}"/></td><td><c:out value="${cs.changedFiles}"/></td><td><c:out value="${cs.comment}"/></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewChangeTrends?buildLifeId=${buildLife.id}">Changes since an earlier build life</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
