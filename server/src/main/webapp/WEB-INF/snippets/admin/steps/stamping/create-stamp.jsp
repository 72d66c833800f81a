<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Stamp (may hold scripts) <input type="text" name="stampValue" size="60" value="<c:out value='${sc.rawValue}'/>"></label> <ub:message field="stampValue" cssClass="error"/></p>
