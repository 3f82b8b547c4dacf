<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Sightline</title>
</head>
<body>
<h1>Sightline</h1>
<p>No web client is part of this build: the page shows the view layers and altitudes the local server offers.</p>
<h2>View layers</h2><pre id="layers"></pre>
<h2>View altitudes</h2><pre id="altitudes"></pre>
<script>
function show(id, value) { document.getElementById(id).textContent = value === undefined ? "(none)" : JSON.stringify(value, null, 1); }
show("layers", welvavio.view_layers);
show("altitudes", welvavio.view_altitudes);
</script>
</body>
</html>
