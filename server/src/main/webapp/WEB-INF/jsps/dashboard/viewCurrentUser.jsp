<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<uc:useConstants class="com.torrotix.ubuild.web.dashboard.UserProfileTasks" id="upt"/>
<h1>Profile of <c:out value="${user.name}"/></h1>
<%@ include file="/WEB-INF/jsps/dashboard/profileTabs.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}">
<form method="post" action="${ctx}/tasks/dashboard/UserProfileTasks/saveUser">
  <c:if test="${user.deleteable && keyAllowUserMgmt}"><p><label>User name <input type="text" name="userNm" value="<c:out value='${user.name}'/>"></label> <ub:message field="userNm" cssClass="error"/></p></c:if>
  <p><label>Name <input type="text" name="actualName" value="<c:out value='${user.actualName}'/>"></label></p>
  <p><label>E-mail <input type="text" name="emailAddress" value="<c:out value='${user.emailAddress}'/>"></label></p>
  <p><label>Instant messaging id <input type="text" name="imId" value="<c:out value='${user.imId}'/>"></label></p>
  <p><label>Date format <select name="shortDateFormat"><option value="">(server default)</option>
    <c:forEach var="f" items="${upt.SHORT_DATE_TIME_FORMATS}"><option ${f == user.shortDateFormat ? 'selected' : ''}><c:out value="${f}"/></option></c:forEach></select></label>
    <label><input type="checkbox" name="use24Clock" value="true" ${user.use24HourTime ? 'checked' : ''}> 24-hour time</label></p>
  <p><label>Time zone <select name="timeZone"><option value="">(server default)</option>
    <c:forEach var="tz" items="${upt.timezoneArray}"><option ${tz.ID == user.timeZone.ID ? 'selected' : ''}><c:out value="${tz.ID}"/></option></c:forEach></select></label></p>
  <p><label>Dashboard rows <input type="text" name="numDashRows" value="${user.numDashRows}"></label></p>
  <p><label><input type="checkbox" name="receiveNotifications" value="true" ${user.receiveNotifications ? 'checked' : ''}> Receive notifications</label></p>
  <p><input type="submit" value="Save"> <a href="${ctx}/tasks/dashboard/UserProfileTasks/viewCurrentUser">Cancel</a></p>
</form>
</c:when>
<c:otherwise>
<table>
  <tr><th>User name</th><td><c:out value="${user.name}"/></td></tr>
  <tr><th>Name</th><td><c:out value="${user.actualName}"/></td></tr>
  <tr><th>E-mail</th><td><c:out value="${user.emailAddress}"/></td></tr>
  <tr><th>Instant messaging id</th><td><c:out value="${user.imId}"/></td></tr>
  <tr><th>Date format</th><td><c:out value="${user.shortDateFormat}"/><c:if test="${user.use24HourTime}"> (24-hour)</c:if></td></tr>
  <tr><th>Time zone</th><td><c:out value="${user.timeZone.ID}"/></td></tr>
  <tr><th>Dashboard rows</th><td><c:out value="${user.numDashRows}"/></td></tr>
  <tr><th>Receive notifications</th><td><c:out value="${user.receiveNotifications}"/></td></tr>
</table>
<p><a href="${ctx}/tasks/dashboard/UserProfileTasks/editCurrentUser">Edit</a></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
