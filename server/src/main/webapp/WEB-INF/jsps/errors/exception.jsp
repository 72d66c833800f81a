<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<c:set var="ex" value="${empty requestScope.exception ? pageContext.exception : requestScope.exception}"/>
<p><c:out value="${empty ex ? 'The request could not be completed.' : ex.message}"/></p>
<c:if test="${not empty ex}"><p><small><c:out value="${ex['class'].name}"/></small></p></c:if>
<p><a href="${pageContext.request.contextPath}/">Home</a></p>
</body>
</html>
