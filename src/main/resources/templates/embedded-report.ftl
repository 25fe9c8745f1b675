<#-- Embed snippet of a report link (ReportController): embededDto is the GenerateLinkEmbedDTO as JSON,
     baseUrl the reporting base URL. The report opens in an iframe at the link's report page. -->
<iframe class="orbit-report" style="width: 100%; height: 600px; border: 0;"></iframe>
<script>
(function (frame) {
    var config = ${embededDto};
    var url = '${baseUrl}' + (config.secure ? '/web/private/report' : '/web/public/report')
        + '?token=' + encodeURIComponent(config.token) + '&portal=Y&db=' + encodeURIComponent(config.db || 'N');
    var headers = config.headers || {};
    for (var header in headers) { url += '&' + header + '=' + encodeURIComponent(headers[header]); }
    var parameters = config.parameters || {};
    for (var name in parameters) { url += '&' + encodeURIComponent(name) + '=' + encodeURIComponent(parameters[name]); }
    frame.src = url;
})(document.currentScript.previousElementSibling);
</script>
