<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- Shown when web login is disabled (orbit.secure.web.login.enable=false). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting</title></head>
<body>
<h1>Orbit Reporting</h1>
<p>Signing in on this page is disabled. Please sign in through your organisation's single sign-on.</p>
</body>
</html>
