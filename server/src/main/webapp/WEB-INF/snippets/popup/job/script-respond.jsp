<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Fragment for the page that closes the popup: the script it saved. --%>
<p>Saved <c:out value="${requestScope.script.name}"/> (id <c:out value="${requestScope.script.id}"/>).</p>
