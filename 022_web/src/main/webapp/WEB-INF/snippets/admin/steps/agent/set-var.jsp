<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<p><label>Property <input type="text" name="varname" value="<c:out value='${sc.varName}'/>" ${dis}></label> <ub:message field="varname" cssClass="error"/></p>
<p><label>Value <input type="text" name="varvalue" value="<c:out value='${sc.varValue}'/>" ${dis}></label> <ub:message field="varvalue" cssClass="error"/></p>
<%@ include file="/WEB-INF/snippets/admin/steps/generic.jspf" %>
