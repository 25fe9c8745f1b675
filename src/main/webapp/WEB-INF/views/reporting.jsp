<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- The application page (/web/secure/home, report links): accessTypeData describes the report link
     that opened it (AbstractReportViewController), absent for /web/secure/home. --%>
<% com.mivirel.reporting.web.reporting.ReportAccessTypeData data =
        (com.mivirel.reporting.web.reporting.ReportAccessTypeData) request.getAttribute("accessTypeData"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting</title></head>
<body>
<h1>Orbit Reporting</h1>
<table id="access-type-data">
    <tr><th>Report</th><td>${accessTypeData.reportId}</td></tr>
    <tr><th>Private link</th><td>${accessTypeData.privateLink}</td></tr>
    <tr><th>Report link</th><td>${accessTypeData.reportLink}</td></tr>
    <tr><th>Embedded</th><td>${accessTypeData.embedded}</td></tr>
    <tr><th>Parameters</th><td><%= data == null ? "" : h(data.getExternalReportParams()) %></td></tr>
    <tr><th>Session time-out</th><td>${accessTypeData.sessionTimeOut}</td></tr>
</table>
<p><a href="${pageContext.request.contextPath}/web/secure/orb-version">Version</a></p>
</body>
</html>
