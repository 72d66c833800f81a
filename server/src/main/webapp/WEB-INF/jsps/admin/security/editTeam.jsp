<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<c:set var="teamTasks" value="${ctx}/tasks/admin/security/TeamTasks"/>
<h1><c:out value="${empty teamSpace ? 'New team' : teamSpace.name}"/></h1>
<%-- Teams are made, renamed and deleted through the REST API (/rest2/team), which takes JSON. --%>
<form id="team" onsubmit="save(); return false">
  <p><label>Name <input type="text" name="name" value="<c:out value='${teamSpace.name}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${teamSpace.description}'/>"></label></p>
  <p><input type="submit" value="Save">
    <c:if test="${not empty teamSpace}"><button type="button" onclick="send('DELETE', null)">Delete</button></c:if>
    <a href="${teamTasks}/viewTeams">Cancel</a></p>
</form>
<pre id="message" class="error"></pre>
<script>
var rest = "${ctx}/rest2/team", form = document.getElementById("team"), id = "${teamSpace.id}";
function send(method, body) {
    fetch(rest + (id ? "/" + id : ""), {method: method, headers: {"Content-Type": "application/json"}, body: body && JSON.stringify(body)}).then(function (r) {
        if (!r.ok) { return r.text().then(function (t) { document.getElementById("message").textContent = r.status + " " + t; }); }
        return (method == "DELETE" ? null : r.json());
    }).then(function (team) {
        if (team !== undefined) { location.href = "${teamTasks}/" + (team ? "viewTeam?teamSpaceId=" + team.id : "viewTeams"); }
    });
}
function save() {
    send(id ? "PUT" : "POST", {name: form.name.value, description: form.description.value});
}
</script>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
