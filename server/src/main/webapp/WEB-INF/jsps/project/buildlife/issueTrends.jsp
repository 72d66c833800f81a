<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Issues since an earlier build life</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="trendAction" value="${ctx}/tasks/project/BuildLifeTasks/viewIssueTrends"/><c:set var="includeParam" value="issueTrendsIncludeDependencies"/>
<%@ include file="/WEB-INF/jsps/project/buildlife/sinceForm.jspf" %>
<c:if test="${not empty issueTrend}">
<c:choose><c:when test="${issueTrend.preInitializeTimedOut}"><p>The issues are still being gathered; reload in a moment.</p></c:when>
<c:otherwise>
<c:set var="issues" value="${issueTrend.issueList}"/><%@ include file="/WEB-INF/jsps/project/buildlife/issues.jspf" %>
<c:forEach var="dep" items="${issueTrend.dependencyTrends}">
<h2>Dependency <c:out value="${dep.first.project.name}"/> (<c:out value="${dep.first.latestStampOrId}"/>)</h2>
<c:set var="issues" value="${dep.issueList}"/><%@ include file="/WEB-INF/jsps/project/buildlife/issues.jspf" %>
</c:forEach>
</c:otherwise></c:choose>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
