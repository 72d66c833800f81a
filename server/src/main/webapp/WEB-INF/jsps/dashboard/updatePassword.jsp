<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Change password</h1>
<form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/updatePassword">
  <p><label>Current password <input type="password" name="userPswdOld"></label> <ub:message field="userPswdOld" cssClass="error"/></p>
  <p><label>New password <input type="password" name="userPswd"></label> <ub:message field="userPswd" cssClass="error"/></p>
  <p><label>Confirm <input type="password" name="userPswdConfirm"></label></p>
  <p><input type="submit" value="Change"> <a href="${ctx}/tasks/dashboard/UserProfileTasks/viewCurrentUser">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
