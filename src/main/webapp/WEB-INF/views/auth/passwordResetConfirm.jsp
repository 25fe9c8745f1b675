<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- UserController.processResetPassword (requesttype "fpwd"): the password is reset and e-mailed. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Password reset</title></head>
<body>
<h1>Your password is reset</h1>
<p>The new password has been sent to your e-mail address.</p>
<p><a href="${pageContext.request.contextPath}/web/public/login-resolver">Sign in</a></p>
</body>
</html>
