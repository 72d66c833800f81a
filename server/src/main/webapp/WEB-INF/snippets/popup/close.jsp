<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><body>
<c:if test="${not empty snippet_respond_script_url}"><jsp:include page="${snippet_respond_script_url}"/></c:if>
<script>
if (window.opener) { window.opener.location.reload(); window.close(); } else { history.back(); }
</script></body></html>
