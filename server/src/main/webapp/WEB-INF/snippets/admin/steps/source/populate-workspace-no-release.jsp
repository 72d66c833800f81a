<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Workspace date (script) <input type="text" name="date-string" value="<c:out value='${sc.workspaceDateScript}'/>"></label></p>
