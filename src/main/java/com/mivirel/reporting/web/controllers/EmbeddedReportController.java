/*
 * Builds the address a client uses to embed a report view from a validated request. The base URL
 * from configuration gets a private or public path, then the request token together with a marker
 * for dashboard or publisher reports, then three header flags and finally the caller's report
 * parameters. The report type is found by loading the report that the stored access token points
 * to.
 */
package com.mivirel.reporting.web.controllers;

import com.google.common.base.Joiner;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.EmbeddedReportVO;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.util.List;
import java.util.Set;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/web/public/report")
public class EmbeddedReportController extends AbstractReportViewController {

    @Autowired
    private ReportingProperties reportingProperties;



    @Autowired
    private UserService userService;


    @Autowired
    private MetaObjectRepository metaObjectRepository;


    @PostMapping(value = "/embed-url")
    @ResponseBody
    public String generateEmbeddedURL(@Valid @RequestBody EmbeddedReportVO requestVO, BindingResult bindingResult) throws NoHTMLScriptAllowedException {

        if (bindingResult.hasErrors()) {
            throw new NoHTMLScriptAllowedException();
        }

        String serverPath = reportingProperties.getBaseURL();
        String url = null;


        // The secure flag picks the path only; the rest of the URL is built the same way for both
        // paths.
        if (requestVO.isSecure()) {
            url = serverPath + "/web/private/report";
        } else {
            url = serverPath + "/web/public/report";
        }

        // Token and report-type marker are added only when the token is found. A dashboard gets
        // db=Y, a publisher report gets db=pub, and any other widget type gets no db value.
        AccessToken reportToken = this.userService.findToken(requestVO.getToken());
        if (reportToken != null) {
            url += "?token=" + requestVO.getToken();
            if (this.isDashBoard(reportToken)) {
                url += "&db=Y";
            } else if (this.isPublisherReport(reportToken)) {
                url += "&db=pub";
            }
        }

        // The OH, FR and AR header values are appended as given, without the escaping applied to
        // the parameters below; an absent key appears as the text "null".
        String orbitHeader = (String) requestVO.getHeaders().get("OH");
        String filterRegion = (String) requestVO.getHeaders().get("FR");
        String autoRun = (String) requestVO.getHeaders().get("AR");

        String headers = "&OH=" + orbitHeader + "&FR=" + filterRegion + "&AR=" + autoRun;
        url += headers;

        if (requestVO.getParameters() != null && requestVO.getParameters().size() > 0) {

            Set<String> keys = requestVO.getParameters().keySet();
            String params = "";
            for (String key : keys) {

                // List values are joined with commas before escaping, so {region: ["EU","US"]}
                // adds "&region=" plus the escaped form of "EU,US"; any other value is converted
                // with String.valueOf first.
                if (requestVO.getParameters().get(key) instanceof List) {
                    List<String> values = (List<String>) requestVO.getParameters().get(key);
                    params += "&" + EscapeChars.forURL(key) + "=" + EscapeChars.forURL(Joiner.on(",").join(values));
                } else {
                    params += "&" + EscapeChars.forURL(key) + "=" + EscapeChars.forURL(String.valueOf(requestVO.getParameters().get(key)));
                }

            }
            url += params;
        }
        return url;
    }

    /**
     * Loads the token's report and compares its widget type with the literal "dashboard"; the
     * token must point at a Report.
     */
    private boolean isDashBoard(AccessToken reportToken) {
        Long reportId = reportToken.getReportId();
        Report report = (Report) this.metaObjectRepository.getOne(reportId);
        return report.getWidgetType().equals("dashboard");
    }

    /**
     * Same lookup as isDashBoard, but matches the widget type "pub"; the caller checks it only
     * when the report is not a dashboard.
     */
    private boolean isPublisherReport(AccessToken reportToken) {
        Long reportId = reportToken.getReportId();
        Report report = (Report) this.metaObjectRepository.getOne(reportId);
        return report.getWidgetType().equals("pub");
    }


}
