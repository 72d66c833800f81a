<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.lock.LockableResourceFactory" %>
<% request.setAttribute("lockList", LockableResourceFactory.getInstance().restoreAll()); %>
<c:set var="tasks" value="${ctx}/tasks/admin/lock/LockableResourceTasks"/>
<h1>Lockable resources</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<table>
  <tr><th>Name</th><th>Description</th><th>Maximum holders</th><th></th></tr>
  <c:forEach var="lock" items="${lockList}">
  <tr><td><a href="${tasks}/viewLock?lockResId=${lock.id}"><c:out value="${lock.name}"/></a></td><td><c:out value="${lock.description}"/></td><td>${lock.maxLockHolders}</td>
      <td><a href="${tasks}/editLock?lockResId=${lock.id}">Edit</a> <a href="${tasks}/resetLock?lockResId=${lock.id}">Release all locks</a> <a href="${tasks}/deleteLock?lockResId=${lock.id}">Delete</a></td></tr>
  </c:forEach>
</table>
<p><a href="${tasks}/newLock">New lockable resource</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
