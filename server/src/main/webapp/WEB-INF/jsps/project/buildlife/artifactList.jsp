<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.LinkedHashMap, java.util.List, java.util.Map, com.torrotix.ubuild.domain.buildlife.BuildLife, com.torrotix.ubuild.web.codestation2.CodestationUIHelper" %>
<%
    BuildLife buildLife = (BuildLife) request.getAttribute("buildLife");
    Map<String, Object> entries = new LinkedHashMap<String, Object>();
    for (String set : (List<String>) request.getAttribute("setList")) {
        entries.put(set, CodestationUIHelper.getArtifactEntries(buildLife.getCodestationRepository(), set + "/", 0, Integer.MAX_VALUE).get("results"));
    }
    request.setAttribute("artifactEntries", entries);
%>
<h1>Artifacts</h1>
<%@ include file="/WEB-INF/jsps/project/buildlife/tabs.jspf" %>
<c:forEach var="set" items="${artifactEntries}">
<h2><c:out value="${set.key}"/> <a href="${ctx}/tasks/project/BuildLifeTasks/downloadAllFiles?buildLifeId=${buildLife.id}&amp;setName=<c:out value='${set.key}'/>">(download all)</a></h2>
<table>
  <tr><th>File</th><th>Size</th><th>Modified</th><th></th></tr>
  <c:forEach var="f" items="${set.value}">
  <c:url var="fileQuery" value=""><c:param name="buildLifeId" value="${buildLife.id}"/><c:param name="setName" value="${set.key}"/><c:param name="filePath" value="${f.file_name}"/></c:url>
  <tr><td><a href="${ctx}/tasks/project/BuildLifeTasks/viewFile${fileQuery}"><c:out value="${f.file_name}"/></a></td><td><c:out value="${f.size}"/></td><td><c:out value="${f.last_modified}"/></td>
      <td><a href="${ctx}/tasks/project/BuildLifeTasks/downloadFile${fileQuery}">Download</a></td></tr>
  </c:forEach>
</table>
</c:forEach>
<c:if test="${empty setList}"><p>No artifacts were published.</p></c:if>
<c:forEach var="repo" items="${artifactRepositoryList}">
<h2>Repository <c:out value="${repo.name}"/></h2>
<p><a href="<c:out value='${repo.baseUrl}'/>"><c:out value="${repo.baseUrl}"/></a> <c:if test="${not empty repo.downloadAllArtifactsUrl}">| <a href="<c:out value='${repo.downloadAllArtifactsUrl}'/>">download all</a></c:if></p>
</c:forEach>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
