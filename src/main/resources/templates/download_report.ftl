<#-- Download snippet of a report link (ReportController): downloadDto is the GenerateLinkDownloadDTO as
     JSON, scriptUrl the reporting base URL. The link downloads the report output from its endpoint. -->
<a class="orbit-report-download" href="#">Download report</a>
<script>
(function (link) {
    var config = ${downloadDto};
    var url = '${scriptUrl}' + config.endpoint + '?token=' + encodeURIComponent(config.token)
        + '&outputType=' + encodeURIComponent(config.outputType || '');
    if (config.templateId) { url += '&tempalteId=' + encodeURIComponent(config.templateId); }
    var parameters = config.parameters || {};
    for (var name in parameters) { url += '&' + encodeURIComponent(name) + '=' + encodeURIComponent(parameters[name]); }
    link.href = url;
})(document.currentScript.previousElementSibling);
</script>
