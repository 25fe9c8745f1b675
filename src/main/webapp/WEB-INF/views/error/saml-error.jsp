<%@ page contentType="text/html;charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<%-- /web/public/saml-error: single sign-on failed. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Single sign-on error</title></head>
<body>
<h1>Single sign-on error</h1>
<p id="error">${HtmlUtils.htmlEscape(error)}</p>
<p><a href="${pageContext.request.contextPath}/">Home</a></p>
</body>
</html>
