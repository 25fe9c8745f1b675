<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" import="javax.servlet.http.Cookie" %>
<%-- ExcelLoginSuccessViewController: the "XL-Auth-Token" cookie for the Excel add-in. --%>
<%
    Cookie cookie = (Cookie) request.getAttribute("XL-Auth-Token");
    if (cookie != null) {
        response.addCookie(cookie);
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Signed in</title></head>
<body>
<h1>You are signed in</h1>
<p>You can close this window and return to Excel.</p>
</body>
</html>
