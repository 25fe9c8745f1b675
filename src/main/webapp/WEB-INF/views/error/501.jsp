<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- OrbitErrorHandling (/error): error holds the message. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Not implemented</title></head>
<body>
<h1>Not implemented</h1>
<p id="error"><%= h(request.getAttribute("error")) %></p>
<p><a href="${pageContext.request.contextPath}/">Home</a></p>
</body>
</html>
