<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
