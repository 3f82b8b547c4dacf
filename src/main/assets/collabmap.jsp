<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Shared map</title>
</head>
<body>
<h1>Shared map</h1>
<p>No web client is part of this build: the page shows the data the local server hands it.</p>
<h2>Map</h2><pre id="tenant"></pre>
<h2>Map state</h2><pre id="preload"></pre>
<h2>App state</h2><pre id="appstate"></pre>
<h2>Configuration</h2><pre id="config"></pre>
<script>
function show(id, value) { document.getElementById(id).textContent = value === undefined ? "(none)" : JSON.stringify(value, null, 1); }
show("tenant", welvavio.tenant);
show("preload", org.welvavio.preload);
show("appstate", org.welvavio.appstate);
show("config", welvavio);
</script>
</body>
</html>
