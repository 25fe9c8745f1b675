<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- Report links whose token is missing, unknown or expired. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Invalid link</title></head>
<body>
<h1>This report link is invalid or has expired</h1>
</body>
</html>
