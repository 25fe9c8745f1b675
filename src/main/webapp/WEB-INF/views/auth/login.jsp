<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%! private static String h(Object value) { return value == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(value.toString()); } %>
<%-- LoginPageResolver: licenseValidation/licenseValidationCode (LicenseCheckFilter), samlMessage,
     orbitWebSpamProtection. Signs in through POST rest/secure/api/authenticate. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Orbit Reporting - Sign in</title>
</head>
<body>
<h1>Orbit Reporting</h1>
<p id="license-message">${licenseValidationCode == 600 ? 'License not found'
    : licenseValidationCode == 601 ? 'License expired'
    : licenseValidationCode == 602 ? 'License expired, please renew it'
    : licenseValidationCode == 603 ? 'License user count exceeded'
    : licenseValidationCode == 604 ? 'License user count exceeded, please renew it' : ''}</p>
<p id="saml-message"><%= h(request.getAttribute("samlMessage")) %></p>
<form id="login-form">
    <label>User name <input type="text" name="username" autocomplete="username"></label><br>
    <label>Password <input type="password" name="password" autocomplete="current-password"></label><br>
    <label><input type="checkbox" name="rememberMe"> Remember me</label><br>
    <button type="submit">Sign in</button>
</form>
<p id="login-error"></p>
<script>
document.getElementById('login-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var form = event.target;
    fetch('${pageContext.request.contextPath}/rest/secure/api/authenticate', {
        method: 'POST',
        headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({username: form.username.value, password: form.password.value,
            rememberMe: form.rememberMe.checked})
    }).then(function (response) {
        return response.json();
    }).then(function (data) {
        if (data.token) {
            sessionStorage.setItem('X-Auth-Token', data.token);
            window.location = '${pageContext.request.contextPath}/web/secure/home';
        } else {
            document.getElementById('login-error').textContent = data.error || data.message || JSON.stringify(data);
        }
    });
});
</script>
</body>
</html>
