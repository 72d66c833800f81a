<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Reset the password of <c:out value="${user.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/UserTasks/resetPassword">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Password <input type="password" name="userPswd"></label> <ub:message field="userPswd" cssClass="error"/></p>
  <p><label>Confirm <input type="password" name="userPswdConfirm"></label></p>
  <p><input type="submit" value="Save"></p>
</form>
<p><a href="${ctx}/tasks/admin/security/UserTasks/viewUserSettings?userId=${user.id}">Cancel</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
