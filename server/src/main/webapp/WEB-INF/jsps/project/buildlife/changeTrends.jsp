<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Changes since an earlier build life</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="trendAction" value="${ctx}/tasks/project/BuildLifeTasks/viewChangeTrends"/><c:set var="includeParam" value="changeTrendsIncludeDependencies"/>
<%@ include file="/WEB-INF/jsps/project/buildlife/sinceForm.jspf" %>
<c:if test="${not empty changeTrend}">
<c:choose><c:when test="${changeTrend.preInitializeTimedOut}"><p>The changes are still being gathered; reload the page in a moment.</p></c:when>
<c:otherwise>
<c:set var="changeSets" value="${changeTrend.changeSets}"/><%@ include file="/WEB-INF/jsps/project/buildlife/changeSets.jspf" %>
<c:forEach var="dep" items="${changeTrend.dependencyTrends}">
<h2>Dependency <c:out value="${dep.first.project.name}"/> (<c:out value="${dep.first.latestStampOrId}"/>)</h2>
<c:set var="changeSets" value="${dep.changeSets}"/><%@ include file="/WEB-INF/jsps/project/buildlife/changeSets.jspf" %>
</c:forEach>
</c:otherwise></c:choose>
</c:if>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
