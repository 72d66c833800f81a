<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Link name <input type="text" name="linkName" value="<c:out value='${sc.linkName}'/>"></label> <ub:message field="linkName" cssClass="error"/></p>
<p><label>Link description <input type="text" name="linkDesc" value="<c:out value='${sc.linkDescription}'/>"></label></p>
<p><label>Link URL (script) <input type="text" name="linkUrlScript" size="60" value="<c:out value='${sc.linkUrlScript}'/>"></label> <ub:message field="linkUrlScript" cssClass="error"/></p>
