<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:choose>
<c:when test="${not empty authenticationRealmList}">
<h1>New user: choose a realm</h1>
<form method="post" action="${ctx}/tasks/admin/security/UserTasks/newUser">
  <input type="hidden" name="cid" value="${cid}">
  <c:forEach var="r" items="${authenticationRealmList}">
  <p><label><input type="radio" name="authenticationRealmId" value="${r.id}"> <c:out value="${r.name}"/></label></p>
  </c:forEach>
  <p><input type="submit" value="Next"></p>
</form>
</c:when>
<c:otherwise>
<c:set var="isNew" value="${empty user}"/>
<h1><c:out value="${isNew ? 'New user' : 'User '}"/><c:out value="${user.name}"/></h1>
<form method="post" action="${ctx}/tasks/admin/security/UserTasks/saveUser"><fieldset ${mode == 'edit' ? '' : 'disabled'}>
  <input type="hidden" name="cid" value="${cid}">
  <input type="hidden" name="authenticationRealmId" value="${isNew ? authenticationRealmId : user.authenticationRealm.id}">
  <p><label>Name <input type="text" name="userNm" value="<c:out value='${isNew ? param.userNm : user.name}'/>"></label> <ub:message field="userNm" cssClass="error"/></p>
  <c:if test="${isNew}">
  <p><label>Password <input type="password" name="userPswd"></label> <label>confirm <input type="password" name="userPswdConfirm"></label> <ub:message field="userPswd" cssClass="error"/></p>
  </c:if>
  <p><label>Actual name <input type="text" name="actualName" value="<c:out value='${user.actualName}'/>"></label></p>
  <p><label>E-mail <input type="text" name="emailAddress" value="<c:out value='${user.emailAddress}'/>"></label></p>
  <p><label>IM id <input type="text" name="imId" value="<c:out value='${user.imId}'/>"></label></p>
  <p><label>Date format <input type="text" name="shortDateFormat" value="<c:out value='${user.shortDateFormat}'/>"></label></p>
  <p><label>Time zone <input type="text" name="timeZone" value="<c:out value='${user.timeZone.ID}'/>"></label></p>
  <p><label><input type="checkbox" name="receiveNotifications" value="true" ${isNew || user.receiveNotifications ? 'checked' : ''}> Receive notifications</label></p>
  <c:if test="${keyAllowGroupMgmt}">
  <p>Groups: <c:forEach var="g" items="${groupList}"><label><input type="checkbox" name="userGroup" value="${g.id}" ${!isNew && user.hasGroup(g) ? 'checked' : ''}> <c:out value="${g.name}"/></label> </c:forEach></p>
  </c:if>
  <p><input type="submit" value="Save"></p>
</fieldset></form>
<p><c:choose>
<c:when test="${mode == 'edit'}"><a href="${ctx}/tasks/admin/security/UserTasks/cancelUser?cid=${cid}">Cancel</a></c:when>
<c:otherwise><a href="${ctx}/tasks/admin/security/UserTasks/editUser?cid=${cid}">Edit</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/beginResetPassword?cid=${cid}">Reset password</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/${user.inactive ? 'reactivateUser' : 'deactivateUser'}?cid=${cid}&amp;userId=${user.id}">${user.inactive ? 'Reactivate' : 'Deactivate'}</a>
 | <a href="${ctx}/tasks/admin/security/UserTasks/viewUser?userId=${user.id}">Overview</a></c:otherwise>
</c:choose></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
