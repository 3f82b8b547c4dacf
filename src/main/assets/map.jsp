<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Map</title>
</head>
<body>
<h1>Map</h1>
<p>No web client is part of this build: the page shows the data the local server hands it.</p>
<h2>Map state</h2><pre id="preload"></pre>
<h2>App state</h2><pre id="appstate"></pre>
<h2>Configuration</h2><pre id="config"></pre>
<script>
function show(id, value) { document.getElementById(id).textContent = value === undefined ? "(none)" : JSON.stringify(value, null, 1); }
show("preload", org.welvavio.preload);
show("appstate", org.welvavio.appstate);
show("config", welvavio);
</script>
</body>
</html>
