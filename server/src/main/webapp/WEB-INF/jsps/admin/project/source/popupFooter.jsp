<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
