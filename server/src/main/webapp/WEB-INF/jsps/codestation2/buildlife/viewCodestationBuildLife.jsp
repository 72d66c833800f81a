<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="java.util.LinkedHashMap, java.util.Map, com.torrotix.codestation2.domain.buildlife.CodestationBuildLife, com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet, com.torrotix.ubuild.domain.status.StatusFactory, com.torrotix.ubuild.web.codestation2.CodestationUIHelper" %>
<c:set var="bl" value="${codestationBuildLife}"/>
<c:set var="q" value="cid=${cid}&amp;codestationBuildLifeId=${bl.id}"/>
<c:choose>
<c:when test="${mode == 'edit'}">
<h1><c:out value="${empty bl.id ? 'New build life' : bl.stamp}"/> of <c:out value="${bl.project.name}"/></h1>
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/saveCodestationBuildLife">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Stamp <input type="text" name="stamp" value="<c:out value='${empty param.stamp ? bl.stamp : param.stamp}'/>"></label> <ub:message field="stamp" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${empty param.description ? bl.description : param.description}'/>"></label> <ub:message field="description" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/cancelCodestationBuildLife"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise>
<h1>Build life <c:out value="${bl.stamp}"/> of <a href="${ctx}/tasks/codestation2/CodestationTasks/viewCodestationProject?codestationProjectId=${bl.project.id}"><c:out value="${bl.project.name}"/></a></h1>
<table>
  <tr><th>Description</th><td><c:out value="${bl.description}"/></td></tr>
  <tr><th>Created by</th><td><c:out value="${bl.user.name}"/></td></tr>
  <tr><th>Started</th><td><fmt:formatDate value="${bl.startDate}" type="both"/></td></tr>
  <tr><th>Status</th><td><c:out value="${bl.latestStatusName}"/></td></tr>
</table>
<p><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewCodestationBuildLife?${q}">Main</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewStatusHistory?${q}">Statuses</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewArtifacts?${q}">Artifacts</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewPropertyList?${q}">Properties</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewUse?${q}">Use</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/editCodestationBuildLife?${q}">Edit</a>
 | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/copyBuildLife?codestationBuildLifeIdcopySource=${bl.id}">Copy</a></p>
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/deleteCodestationBuildLife"><input type="hidden" name="codestationBuildLifeId" value="${bl.id}"><input type="submit" value="Delete build life"></form>
<c:choose>
<c:when test="${view == 'statusHistory'}">
<h2>Statuses</h2>
<table>
  <tr><th>Status</th><th>Assigned</th><th>By</th><th></th></tr>
  <c:forEach var="st" items="${bl.statusArray}" varStatus="s">
  <tr><td><c:out value="${st.status.name}"/></td><td><fmt:formatDate value="${st.dateAssigned}" type="both"/></td><td><c:out value="${st.user.name}"/></td>
      <td><form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/removeStatus"><input type="hidden" name="cid" value="${cid}"><input type="hidden" name="statusSeq" value="${s.index}"><input type="submit" value="Remove"></form></td></tr>
  </c:forEach>
</table>
<c:choose>
<c:when test="${addStatus == 'true'}">
<% request.setAttribute("statuses", StatusFactory.getInstance().restoreAll()); %>
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/addStatus"><input type="hidden" name="cid" value="${cid}">
  <select name="statusId"><c:forEach var="st" items="${statuses}"><option value="${st.id}"><c:out value="${st.name}"/></option></c:forEach></select>
  <ub:message field="statusId" cssClass="error"/> <input type="submit" value="Add status"></form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/addAdditionalStatus?${q}">Add a status</a></p></c:otherwise>
</c:choose>
</c:when>
<c:when test="${view == 'artifacts'}">
<%
    CodestationBuildLife buildLife = (CodestationBuildLife) request.getAttribute("codestationBuildLife");
    Map<String, Object> entries = new LinkedHashMap<String, Object>();
    for (CodestationCompatibleArtifactSet set : buildLife.getProject().getArtifactSetArray()) {
        entries.put(set.getName(), CodestationUIHelper.getArtifactEntries(buildLife.getCodestationRepository(), set.getName() + "/", 0, Integer.MAX_VALUE).get("results"));
    }
    request.setAttribute("artifactEntries", entries);
%>
<h2>Artifacts</h2>
<c:forEach var="set" items="${artifactEntries}">
<h3><c:out value="${set.key}"/> <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/downloadAllFiles?${q}&amp;codestationArtifactSet=<c:out value='${set.key}'/>">(download all)</a></h3>
<table>
  <tr><th>File</th><th>Size</th><th>Modified</th><th></th></tr>
  <c:forEach var="f" items="${set.value}">
  <c:url var="fileQuery" value=""><c:param name="codestationBuildLifeId" value="${bl.id}"/><c:param name="codestationArtifactSet" value="${set.key}"/><c:param name="filePath" value="${f.file_name}"/></c:url>
  <tr><td><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/viewFile${fileQuery}&amp;cid=${cid}"><c:out value="${f.file_name}"/></a></td><td><c:out value="${f.size}"/></td><td><c:out value="${f.last_modified}"/></td>
      <td><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/downloadFile${fileQuery}&amp;cid=${cid}">Download</a> | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/removeFile${fileQuery}&amp;cid=${cid}">Remove</a></td></tr>
  </c:forEach>
</table>
</c:forEach>
<c:if test="${addFile == 'true' || addManyFiles == 'true'}">
<form method="post" enctype="multipart/form-data" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/${addFile == 'true' ? 'uploadFile' : 'uploadManyFiles'}?${q}">
  <p><label>Artifact set <select name="codestationArtifactSet"><c:forEach var="set" items="${bl.project.artifactSetArray}"><option><c:out value="${set.name}"/></option></c:forEach></select></label> <ub:message field="codestationArtifactSet" cssClass="error"/></p>
  <p><label>Subdirectory <input type="text" name="subdir"></label> <ub:message field="subdir" cssClass="error"/></p>
  <p><label>${addFile == 'true' ? 'File' : 'Zip file'} <input type="file" name="file"></label> <ub:message field="file" cssClass="error"/></p>
  <p><input type="submit" value="Upload"></p>
</form>
</c:if>
<p><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/addFile?${q}">Add a file</a> | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/addManyFiles?${q}">Add files from a zip</a></p>
</c:when>
<c:when test="${view == 'properties'}">
<h2>Properties</h2>
<table>
  <tr><th>Name</th><th>Value</th><th>Description</th><th></th></tr>
  <c:forEach var="prop" items="${bl.propertyArray}" varStatus="s">
  <tr><td><c:out value="${prop.name}"/></td><td><c:out value="${prop.displayValue}"/></td><td><c:out value="${prop.description}"/></td>
      <td><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/editProperty?cid=${cid}&amp;csBuildLifePropSeq=${s.index}">Edit</a> | <a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/removeProperty?cid=${cid}&amp;csBuildLifePropSeq=${s.index}">Remove</a></td></tr>
  </c:forEach>
</table>
<c:set var="prop" value="${requestScope.csBuildLifeProp}"/>
<c:choose>
<c:when test="${mode == 'prop-edit'}">
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/saveProperty">
  <input type="hidden" name="cid" value="${cid}">
  <p><label>Name <input type="text" name="name" value="<c:out value='${prop.name}'/>"></label> <ub:message field="name" cssClass="error"/></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${prop.description}'/>"></label></p>
  <p><label>Value <input type="text" name="value" value="<c:out value='${prop.value}'/>"></label> <ub:message field="value" cssClass="error"/></p>
  <p><input type="submit" value="Save"></p>
</form>
<form method="post" action="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/cancelProperty"><input type="hidden" name="cid" value="${cid}"><input type="submit" value="Cancel"></form>
</c:when>
<c:otherwise><p><a href="${ctx}/tasks/codestation2/buildlife/CodestationBuildLifeTasks/newProperty?cid=${cid}">Add property</a></p></c:otherwise>
</c:choose>
</c:when>
<c:when test="${view == 'use'}">
<h2>Use</h2>
<p>Project <c:out value="${bl.project.name}"/>, build life <c:out value="${bl.id}"/>, stamp <c:out value="${bl.stamp}"/>.</p>
<p>Artifact sets: <c:forEach var="set" items="${bl.project.artifactSetArray}" varStatus="s"><c:if test="${!s.first}">, </c:if><c:out value="${set.name}"/></c:forEach></p>
</c:when>
</c:choose>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
