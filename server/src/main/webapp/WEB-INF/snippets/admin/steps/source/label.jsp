<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Label (may hold scripts) <input type="text" name="label-string" value="<c:out value='${sc.labelString}'/>"></label> <ub:message field="label-string" cssClass="error"/></p>
<p><label>Message <input type="text" name="message" value="<c:out value='${sc.message}'/>"></label></p>
