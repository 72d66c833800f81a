<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="uc" uri="/WEB-INF/tlds/util-tags.tld" %>
<!DOCTYPE html>
<html><body>
<p><a href="<c:out value='${redirect2Url}'/>">Continue</a></p>
<script>window.top.location.href = "<uc:javascriptEscape value='${redirect2Url}'/>";</script>
</body></html>
