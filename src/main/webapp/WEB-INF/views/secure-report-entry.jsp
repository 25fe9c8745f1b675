<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- SecureAuthReportViewController: sign-in for a private report link; invalidaccess and error
     after a failed sign-in. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Sign in</title></head>
<body>
<h1>Sign in to open the report</h1>
<p id="error">${invalidaccess ? 'Invalid user name or password. ' : ''}<%= h(request.getAttribute("error")) %></p>
<form method="post" action="${pageContext.request.contextPath}/web/private/report">
    <input type="hidden" name="token" value="<%= h(request.getParameter("token")) %>">
    <input type="hidden" name="portal" value="<%= h(request.getParameter("portal")) %>">
    <label>User name <input type="text" name="username"></label><br>
    <label>Password <input type="password" name="password"></label><br>
    <button type="submit">Open report</button>
</form>
</body>
</html>
