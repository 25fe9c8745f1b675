<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- RegistrationConfirmController: the account is activated. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Account activated</title></head>
<body>
<h1>Your account is activated</h1>
<p><a href="${pageContext.request.contextPath}/web/public/login-resolver">Sign in</a></p>
</body>
</html>
