<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.security.SecurityConfiguration, com.torrotix.ubuild.domain.security.UBuildUserFactory" %>
<%
    request.setAttribute("user", UBuildUserFactory.getInstance().restore(Long.valueOf(request.getParameter("userId"))));
    request.setAttribute("groups", SecurityConfiguration.getGroupFactory().getAllGroups());
%>
<h1>Groups of <c:out value="${user.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/SecurityUserAdminTasks/saveAddRemoveUserGroups"
      onsubmit="this.groupId.value = Array.from(this.querySelectorAll('input[name=g]:checked'), e => e.value).join('\n')">
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="userId" value="${user.id}">
  <input type="hidden" name="groupId">
  <c:forEach var="g" items="${groups}">
  <p><label><input type="checkbox" name="g" value="${g.id}" ${user.hasGroup(g) ? 'checked' : ''}> <c:out value="${g.name}"/></label></p>
  </c:forEach>
  <p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
