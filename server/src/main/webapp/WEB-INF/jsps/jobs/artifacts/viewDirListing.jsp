<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="dir" value="${requestScope['artifact-dir']}"/>
<h1><c:out value="${title}"/>: <c:out value="${dir.name}"/></h1>
<table>
  <tr><th>Name</th><th>Size</th></tr>
  <c:forEach var="f" items="${dir.listFiles()}">
  <tr><td><a href="${fn:escapeXml(f.name)}${f.directory ? '/' : ''}"><c:out value="${f.name}"/><c:if test="${f.directory}">/</c:if></a></td>
      <td><c:if test="${f.file}"><c:out value="${f.length()}"/></c:if></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
