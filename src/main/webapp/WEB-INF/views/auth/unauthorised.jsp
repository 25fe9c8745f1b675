<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- RegistrationConfirmController: message. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Account activation</title></head>
<body>
<h1>Account activation failed</h1>
<p id="message"><%= h(request.getAttribute("message")) %></p>
<p><a href="${pageContext.request.contextPath}/web/public/login-resolver">Sign in</a></p>
</body>
</html>
