<%@ include file="/WEB-INF/snippets/admin/steps/head.jspf" %>
<%@ include file="/WEB-INF/snippets/admin/steps/generic.jspf" %>
