<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- SecureAuthReportDownloadController / SecureReportDownloadController: sign-in for a private report download
     link (token, output type, template and report parameters are posted on); invalidaccess and error after a
     failed sign-in. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Sign in</title></head>
<body>
<h1>Sign in to download the report</h1>
<p id="error">${invalidaccess ? 'Invalid user name or password. ' : ''}<%= h(request.getAttribute("error")) %></p>
<form method="post" action="${pageContext.request.contextPath}/web/secure/report/file">
<% for (java.util.Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
       if (!"username".equals(p.getKey()) && !"password".equals(p.getKey())) { %>
    <input type="hidden" name="<%= h(p.getKey()) %>" value="<%= h(p.getValue()[0]) %>">
<% } } %>
    <label>User name <input type="text" name="username"></label><br>
    <label>Password <input type="password" name="password"></label><br>
    <button type="submit">Download report</button>
</form>
</body>
</html>
