<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Add a stamp to build life <c:out value="${buildLife.id}"/></h1>
<form method="post" action="${ctx}/tasks/project/BuildLifeTasks/addStamp">
  <input type="hidden" name="buildLifeId" value="${buildLife.id}">
  <p><label>Stamp <input type="text" name="stampValue" value="<c:out value='${param.stampValue}'/>"></label> <ub:message field="stampValue" cssClass="error"/></p>
  <p>Also stamp dependencies: <label><input type="radio" name="stampDependencies" value="none" checked> none</label>
    <label><input type="radio" name="stampDependencies" value="direct"> direct</label> <label><input type="radio" name="stampDependencies" value="all"> all</label></p>
  <p><input type="submit" value="Add"> <a href="${ctx}/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=${buildLife.id}">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
