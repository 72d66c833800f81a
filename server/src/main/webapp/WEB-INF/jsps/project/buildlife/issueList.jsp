<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Issues</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:set var="issues" value="${issueArray}"/><%@ include file="/WEB-INF/jsps/project/buildlife/issues.jspf" %>
<p><a href="${ctx}/tasks/project/BuildLifeTasks/viewIssueTrends?buildLifeId=${buildLife.id}">Issues since an earlier build life</a></p>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
