<#-- Navigation snippet of a report link (ReportController): embededDto is the GenerateLinkEmbedDTO as
     JSON, scriptUrl the reporting base URL, serverEndPointUrl the report page the link opens. -->
<a class="orbit-report-link" href="#" target="_blank">Open report</a>
<script>
(function (link) {
    var config = ${embededDto};
    var url = '${serverEndPointUrl}?token=' + encodeURIComponent(config.token) + '&db=' + encodeURIComponent(config.db || 'N');
    var headers = config.headers || {};
    for (var header in headers) { url += '&' + header + '=' + encodeURIComponent(headers[header]); }
    var parameters = config.parameters || {};
    for (var name in parameters) { url += '&' + encodeURIComponent(name) + '=' + encodeURIComponent(parameters[name]); }
    link.href = url;
})(document.currentScript.previousElementSibling);
</script>
