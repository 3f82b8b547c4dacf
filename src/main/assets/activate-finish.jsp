<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Device linked</title>
</head>
<body>
<h1>Device linked</h1>
<p>This device is now linked to the account below.</p>
<pre id="account"></pre>
<script>
document.getElementById("account").textContent = welvavio.account === undefined ? "(none)" : JSON.stringify(welvavio.account, null, 1);
</script>
</body>
</html>
