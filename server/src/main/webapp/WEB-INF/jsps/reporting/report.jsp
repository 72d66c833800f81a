<%@ include file="/WEB-INF/jsps/include/header.jspf" %>
<%@ page import="com.torrotix.ureport.UReportConfiguration" %>
<%@ taglib prefix="uf" uri="/WEB-INF/tlds/functions.tld" %>
<%
    UReportConfiguration reporting = UReportConfiguration.getInstance();
    String reportName = request.getParameter("reportName");
    if (reportName != null && reportName.trim().length() > 0) {
        request.setAttribute("report", reporting.getReportFactory().getReportByName(reportName));
    }
    request.setAttribute("tables", reporting.getFactTableFactory().getFactTableNames());
    request.setAttribute("dimensions", reporting.getDimensionFactory().getDimensionNames());
%>
<h1><c:out value="${empty report ? 'New report' : report.name}"/></h1>
<%-- Saved reports and queries live in the REST API (/rest2/reporting), which takes JSON; the buttons send the form as JSON. --%>
<form id="report">
  <p><label>Name <input type="text" name="name" value="<c:out value='${report.name}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${report.description}'/>"></label></p>
  <p><label>Query (JSON: table, columns, criteria, orderBy, pageSize, page)<br>
    <textarea name="query" rows="8" cols="80"><c:out value="${empty report.queryJson ? '{\"table\": \"\", \"columns\": []}' : report.queryJson}"/></textarea></label></p>
  <p><label>Output configuration (JSON)<br><textarea name="outputConfig" rows="3" cols="80"><c:out value="${empty report.outputConfigJson ? '{}' : report.outputConfigJson}"/></textarea></label></p>
  <p><button type="button" onclick="run()">Run</button> <button type="button" onclick="save()">Save</button>
    <c:if test="${not empty report}"><button type="button" onclick="send('DELETE', null)">Delete</button></c:if></p>
</form>
<p>Fact tables: <c:out value="${uf:join(tables, ', ')}"/><br>Dimensions: <c:out value="${uf:join(dimensions, ', ')}"/></p>
<pre id="message" class="error"></pre>
<table id="result"></table>
<script>
var rest = "${ctx}/rest2/reporting", form = document.getElementById("report");
var saved = "<uc:javascriptEscape value='${report.name}'/>";
function show(r) {
    if (!r.ok) { return r.text().then(function (t) { document.getElementById("message").textContent = r.status + " " + t; }); }
    return r.status == 204 ? null : r.json();
}
function send(method, body) {
    var url = rest + "/reports" + (saved ? "/" + encodeURIComponent(saved) : "");
    fetch(url, {method: method, headers: {"Content-Type": "application/json"}, body: body && JSON.stringify(body)}).then(show).then(function (r) {
        if (r !== undefined) { location.href = "${ctx}/tasks/reporting/" + (method == "DELETE" ? "ReportingTasks/viewReportList"
            : "ReportTasks/viewReport?reportName=" + encodeURIComponent(r.name)); }
    });
}
function save() {
    send(saved ? "PUT" : "POST", {name: form.name.value, description: form.description.value,
        query: JSON.parse(form.query.value), outputConfig: JSON.parse(form.outputConfig.value)});
}
function run() {
    fetch(rest + "/query", {method: "POST", headers: {"Content-Type": "application/json"}, body: form.query.value}).then(show).then(function (r) {
        if (!r) { return; }
        var table = document.getElementById("result");
        table.innerHTML = "";
        [r.columns].concat(r.rows).forEach(function (values) {
            var row = table.insertRow();
            values.forEach(function (v) { row.insertCell().textContent = v == null ? "" : v; });
        });
        document.getElementById("message").textContent = r.totalSize + " rows, page " + r.page + " of " + r.totalPages;
    });
}
</script>
<%@ include file="/WEB-INF/jsps/include/footer.jspf" %>
