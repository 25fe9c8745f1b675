<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- /web/secure/logout-saml: ends the single sign-on session. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Signed out</title></head>
<body>
<h1>You are signed out</h1>
<p><a href="${pageContext.request.contextPath}/saml/logout">End the single sign-on session</a></p>
<p><a href="${pageContext.request.contextPath}/web/public/login-resolver?loggedout=true">Sign in again</a></p>
</body>
</html>
