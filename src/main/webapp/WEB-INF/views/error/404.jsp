<%@ page contentType="text/html;charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<%-- OrbitErrorHandling (/error): error holds the message. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Not found</title></head>
<body>
<h1>Not found</h1>
<p id="error">${HtmlUtils.htmlEscape(error)}</p>
<p><a href="${pageContext.request.contextPath}/">Home</a></p>
</body>
</html>
