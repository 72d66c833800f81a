<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="logPage" value="${empty param.page ? 1 : param.page}"/>
<c:url var="logQuery" value=""><c:param name="relativeLogFile" value="${relativeLogFile}"/><c:if test="${not empty param.pathSeparator}"><c:param name="pathSeparator" value="${param.pathSeparator}"/></c:if></c:url>
<c:url var="viewQuery" value=""><c:param name="log_name" value="${relativeLogFile}"/><c:if test="${not empty param.pathSeparator}"><c:param name="pathSeparator" value="${param.pathSeparator}"/></c:if></c:url>
<h1>Log <c:out value="${relativeLogFile}"/></h1>
<p><c:out value="${totalLineCount}"/> lines<c:if test="${!isFinished}">, still being written</c:if>.
 <a href="${ctx}/tasks/logs/ViewLogTasks/downloadLog${logQuery}">Download</a> | <a href="${ctx}/tasks/logs/ViewLogTasks/viewLog${viewQuery}&amp;page=${logPage}">Refresh</a></p>
<c:if test="${errorLinesJson != '[]' && errorLinesJson != 'null'}"><p>Lines of interest: <c:out value="${errorLinesJson}"/></p></c:if>
<p>Page <c:forEach var="p" begin="1" end="${pageCount}"><c:choose><c:when test="${p == logPage}"><b>${p}</b></c:when><c:otherwise><a href="${ctx}/tasks/logs/ViewLogTasks/viewLog${viewQuery}&amp;page=${p}">${p}</a></c:otherwise></c:choose> </c:forEach></p>
<iframe src="${ctx}/tasks/logs/ViewLogTasks/fetchLogChunk${logQuery}&amp;lineOffset=${(logPage - 1) * linesPerPage}&amp;lineCount=${logPage * linesPerPage - 1}" width="100%" height="600"></iframe>
<form method="get" action="${ctx}/tasks/logs/ViewLogTasks/searchLog">
  <input type="hidden" name="relativeLogFile" value="<c:out value='${relativeLogFile}'/>"><c:if test="${not empty param.pathSeparator}"><input type="hidden" name="pathSeparator" value="<c:out value='${param.pathSeparator}'/>"></c:if>
  <input type="hidden" name="lineOffset" value="${(logPage - 1) * linesPerPage}">
  <label>Find lines with <input type="text" name="searchQ"></label> <input type="submit" value="Search">
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
