<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- PublicLaunchController (serverTime) and CaptureReportOutputImageController (reportId). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting</title></head>
<body>
<h1>Orbit Reporting</h1>
<p id="server-time">${serverTime}</p>
<p id="report-id">${reportId}</p>
</body>
</html>
