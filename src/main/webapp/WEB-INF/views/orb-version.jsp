<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.mivirel.reporting.web.util.VersionUtil,org.springframework.web.context.support.WebApplicationContextUtils" %>
<%-- /web/secure/orb-version: the version read from the manifest by VersionUtil. --%>
<% VersionUtil versionUtil = WebApplicationContextUtils.getRequiredWebApplicationContext(application).getBean(VersionUtil.class); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Orbit Reporting - Version</title></head>
<body>
<h1>Orbit Reporting</h1>
<p>Version: <%= versionUtil.getVersion() %></p>
<p>Core: <%= versionUtil.getOrbitCore() %></p>
</body>
</html>
