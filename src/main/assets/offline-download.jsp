<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Offline maps</title>
</head>
<body>
<h1>Offline maps</h1>
<p>No web client is part of this build: the page shows the data the local server hands it.</p>
<h2>Account</h2><pre id="account"></pre>
<h2>Stored layers (MB per file)</h2><pre id="coverage"></pre>
<h2>Map state</h2><pre id="preload"></pre>
<script>
org.welvavio.accountId = "${id}";
org.welvavio.coverage = ${js_coverage};
function show(id, value) { document.getElementById(id).textContent = value === undefined ? "(none)" : JSON.stringify(value, null, 1); }
show("account", org.welvavio.accountId);
show("coverage", org.welvavio.coverage);
show("preload", org.welvavio.preload);
</script>
</body>
</html>
