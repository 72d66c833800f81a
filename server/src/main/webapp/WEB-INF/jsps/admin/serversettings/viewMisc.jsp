<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Server settings: miscellaneous</h1>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsNav.jspf" %>
<c:set var="settingsKind" value="Misc"/>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsForm.jspf" %>
<c:choose>
<c:when test="${mode == 'edit'}">
<uc:useEnum enum="com.torrotix.ubuild.domain.profile.DependencyTriggerType" id="DependencyTriggerType"/>
  <p><label>Repository event cache time <input type="text" name="cacheTime" value="${s.repositoryEventCacheTime}"></label> <ub:message field="cacheTime" cssClass="error"/></p>
  <p><label>Artifact digest algorithm <input type="text" name="digestAlgorithm" value="<c:out value='${s.codestationDigestAlgorithm}'/>"></label> <ub:message field="digestAlgorithm" cssClass="error"/></p>
  <p><label><input type="checkbox" name="cascadePropsToDeps" value="true" ${s.cascadingPropertiesToDependencies ? 'checked' : ''}> Pass properties on to dependencies</label></p>
  <c:forEach var="field" items="defaultDependencyType,fileDepTriggerType">
  <c:set var="current" value="${field == 'defaultDependencyType' ? s.defaultDependencyType : s.fileDependencyTriggerType}"/>
  <p><label>${field == 'defaultDependencyType' ? 'Default dependency trigger' : 'File dependency trigger'} <select name="${field}">
    <c:forEach var="t" items="${DependencyTriggerType.values}"><option value="${t.id}" ${t == current ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach>
  </select></label></p>
  </c:forEach>
  <p><label><input type="checkbox" name="mergeManualBuilds" value="true" ${s.mergingManualBuildRequests ? 'checked' : ''}> Merge manual build requests</label></p>
  <p><label>Dependency conflicts <select name="dependencyConflictDetection">
    <option value="0" ${s.dependencyConflictDetectionAll ? 'selected' : ''}>report all</option>
    <option value="1" ${s.dependencyConflictDetectionResolved ? 'selected' : ''}>report the resolved ones</option>
  </select></label> <ub:message field="dependencyConflictDetection" cssClass="error"/></p>
  <p><label><input type="checkbox" name="buildIfNoPriorSuccessfulBuilds" value="true" ${s.buildIfNoPriorSuccessfulBuilds ? 'checked' : ''}> Build when no earlier build succeeded</label></p>
  <p><label>Log level <select name="logging">
    <c:forEach var="level" items="TRACE,DEBUG,INFO,WARN,ERROR,FATAL"><option ${level == logging_settings ? 'selected' : ''}>${level}</option></c:forEach>
  </select></label> <ub:message field="logging" cssClass="error"/></p>
</c:when>
<c:otherwise>
  <tr><th>Repository event cache time</th><td>${s.repositoryEventCacheTime}</td></tr>
  <tr><th>Artifact digest algorithm</th><td><c:out value="${s.codestationDigestAlgorithm}"/></td></tr>
  <tr><th>Pass properties on to dependencies</th><td>${s.cascadingPropertiesToDependencies}</td></tr>
  <tr><th>Default dependency trigger</th><td><c:out value="${s.defaultDependencyType.name}"/></td></tr>
  <tr><th>File dependency trigger</th><td><c:out value="${s.fileDependencyTriggerType.name}"/></td></tr>
  <tr><th>Merge manual build requests</th><td>${s.mergingManualBuildRequests}</td></tr>
  <tr><th>Dependency conflicts</th><td>${s.dependencyConflictDetectionResolved ? 'report the resolved ones' : 'report all'}</td></tr>
  <tr><th>Build when no earlier build succeeded</th><td>${s.buildIfNoPriorSuccessfulBuilds}</td></tr>
  <tr><th>Log level</th><td><c:out value="${logging_settings}"/></td></tr>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsps/admin/serversettings/settingsEnd.jspf" %>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
