<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Property <input type="text" name="varname" value="<c:out value='${sc.varName}'/>"></label> <ub:message field="varname" cssClass="error"/></p>
<p><label>Value <input type="text" name="varvalue" value="<c:out value='${sc.varValue}'/>"></label> <ub:message field="varvalue" cssClass="error"/></p>
