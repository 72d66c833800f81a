<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<h1>Radiator</h1>
<p><a href="${ctx}/tasks/radiator/RadiatorTasks/viewRadiator">Refresh</a></p>
<%-- The radiator's data and its claims exist only in the REST API (/rest2/radiator), so this page reads and posts JSON. --%>
<table>
  <thead><tr><th>Process</th><th>Latest build</th><th>Status</th><th>Ended</th><th>Error</th><th>Running now</th><th>Claim</th></tr></thead>
  <tbody id="radiator"></tbody>
</table>
<script>
var rest = "${ctx}/rest2/radiator", user = "<uc:javascriptEscape value='${user}'/>";
function text(v) { return document.createTextNode(v == null ? "" : v); }
function cell(row, v) { var td = row.insertCell(); td.appendChild(typeof v == "object" && v ? v : text(v)); return td; }
function send(id, method, body) {
    fetch(rest + "/" + id, {method: method, headers: {"Content-Type": "application/json"}, body: JSON.stringify(body)})
        .then(function () { location.reload(); });
}
fetch(rest, {headers: {"Accept": "application/json"}}).then(function (r) { return r.json(); }).then(function (list) {
    var body = document.getElementById("radiator");
    list.forEach(function (p) {
        var b = p.latestBuild || {}, e = b.error, row = body.insertRow();
        var link = document.createElement("a");
        link.href = "${ctx}/tasks/project/WorkflowTasks/viewDashboard?workflowId=" + p.id;
        link.appendChild(text(p.name));
        cell(row, link);
        cell(row, b.latestStamp);
        cell(row, b.status).style.color = b.statusColor || "";
        cell(row, b.timeSinceBuild || b.endDate);
        cell(row, e ? e.message : "");
        cell(row, (p.currentBuilds || []).map(function (c) { return (c.latestStamp || c.requestId) + " " + (c.progress || ""); }).join(", "));
        var td = cell(row, "");
        if (e && e.claimedBy) {
            td.appendChild(text(e.claimedBy.user + (e.claimedBy.reason ? ": " + e.claimedBy.reason : "") + " "));
            var un = document.createElement("button");
            un.appendChild(text("Unclaim"));
            un.onclick = function () { send(p.id, "DELETE", {user: user}); };
            td.appendChild(un);
        }
        else if (e) {
            var form = document.createElement("form"), reason = document.createElement("input"), ok = document.createElement("input");
            reason.name = "reason"; reason.placeholder = "reason"; ok.type = "submit"; ok.value = "Claim";
            form.appendChild(reason); form.appendChild(ok);
            form.onsubmit = function () { send(p.id, "POST", {user: user, reason: reason.value}); return false; };
            td.appendChild(form);
        }
    });
});
</script>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
