<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ubuild.domain.security.UBuildUserFactory" %>
<% request.setAttribute("users", UBuildUserFactory.getInstance().restoreAll()); %>
<h1>Members of <c:out value="${group.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/SecurityUserAdminTasks/saveAddRemoveGroupUsers"
      onsubmit="this.userId.value = Array.from(this.querySelectorAll('input[name=u]:checked'), e => e.value).join()">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="groupId" value="${groupId}">
  <input type="hidden" name="userId">
  <c:forEach var="u" items="${users}">
  <p><label><input type="checkbox" name="u" value="${u.id}" ${u.hasGroup(group) ? 'checked' : ''}> <c:out value="${u.name}"/></label></p>
  </c:forEach>
  <p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
