<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Import</h1>
<c:if test="${not empty exception.processResults}">
<ul class="error"><c:forEach var="r" items="${exception.processResults}"><li><c:out value="${r.severity}: ${r.description}"/></li></c:forEach></ul>
<c:remove var="exception" scope="session"/>
</c:if>
<form method="post" action="${ctx}/tasks/admin/project/ImportExportTasks/doImport" enctype="multipart/form-data">
  <p><label>XML file <input type="file" name="xmlFileTemplate"></label></p>
  <p><label>or the XML itself<br><textarea name="xmlTemplate" rows="15" cols="80"></textarea></label></p>
  <p><input type="submit" value="Import"></p>
</form>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
