/*
 * Serves embedded report output to callers that hold a report access token. The GET and POST file
 * endpoints check the token through UserService and fill an EmbeddedReportVO. They then call
 * getOutputFilePath, which posts a RunReportRequestVO to the analysis-report service under a
 * bearer token issued for the report's creator. The returned file path goes to
 * generateResponseWithOutputFile, which streams that file back as an attachment. The JSON endpoint
 * instead posts to the operational report service, first swapping a security-flagged token for a
 * web service token, and writes the returned string straight to the response.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.EmbeddedReportVO;
import com.mivirel.reporting.dto.RunReportRequestVO;
import com.mivirel.reporting.dto.WebserviceRequestVO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/web/public/embed/report")
public class EmbeddedReportViewController {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedReportViewController.class);

    /**
     * Supplies the base URL on which every downstream service URL in this controller is built.
     */
    @Autowired
    private ReportingProperties reportingProperties;
    @Autowired
    private UserService userService;
    /**
     * Used for every downstream call; a failure is written as a 500 in getOutputFilePath but
     * propagates unchanged from generateJsonOutput.
     */
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private MetaObjectRepository metaObjectRepository;
    /**
     * Issues the bearer token that lets getOutputFilePath call the secured analysis endpoint as
     * the report's creator.
     */
    @Autowired
    private JotAuthTokenProvider authTokenProvider;
    @Autowired
    private UserRepository userRepository;

    /**
     * Query-string variant of the file endpoint. For ?token=abc&outputType=PDF&region=EU the
     * output type is PDF and the parameters map becomes {region=EU}. A blank value such as region=
     * is stored as null rather than as an empty string.
     */
    @GetMapping(value = "/rest/public/report-output")
    public void generateEmbeddedOutputUsingRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // getSession() creates a session when none exists, so this removal always runs against a
        // session.
        request.getSession().removeAttribute("LOGGEDIN_USER_NAME");
        String filePath = "";
        final Map<java.lang.String, java.lang.String[]> params = request.getParameterMap();
        final Set<java.lang.String> keys = params.keySet();
        EmbeddedReportVO requestVO = new EmbeddedReportVO();
        if (keys.contains("token")) {
            // Only the first value of a repeated parameter is used, here and for every parameter
            // below.
            String value = params.get("token")[0];
            requestVO.setToken(value);
            final AccessToken reportToken = userService.findToken(requestVO.getToken());
            // A missing or expired token ends the request with a RuntimeException before any
            // report is run.
            if (reportToken == null || reportToken.isExpired()) {
                throw new RuntimeException("Report token is expired, Please check again");
            } else {
                String outputType = "";
                if (keys.contains("outputType")) {
                    outputType = params.get("outputType")[0];
                    requestVO.setOutputType(outputType);
                    if (keys.contains("tempalteId")) {
                        String templateId = params.get("tempalteId")[0];
                        requestVO.setTemplateId(templateId);
                    }
                    // every other request parameter is passed on as a report parameter
                    for (String key : keys) {
                        if (!"token".equals(key) && !"outputType".equals(key)) {
                            String paramValue = params.get(key)[0];
                            if (StringUtils.isNotBlank(paramValue)) {
                                requestVO.getParameters().put(key, params.get(key)[0]);
                            } else {
                                requestVO.getParameters().put(key, null);
                            }
                        }
                    }
                } else {
                    throw new RuntimeException("Report output type is missed. Please check the documentation");
                }
            }
            // A null path comes back when the downstream call failed; in that case
            // getOutputFilePath has already written the error response.
            filePath = getOutputFilePath(requestVO, request, response);
            generateResponseWithOutputFile(filePath, requestVO, response);
        } else {
            throw new RuntimeException("Report token is missed. Please check the documentation");
        }
    }

    /**
     * Streams the generated file as an attachment; a null path writes nothing. CSV, TABULAR, JSON,
     * XML and HTML are matched case-insensitively, so 'csv' counts as well, and are sent as
     * text/html; any other output type is sent as application/octet-stream.
     */
    private void generateResponseWithOutputFile(String filePath, EmbeddedReportVO requestVO, HttpServletResponse response) {
        logger.debug("File path : {}", filePath);
        try {
            if (filePath != null) {
                final File file = new File(filePath);
                response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
                if (requestVO.getOutputType().equalsIgnoreCase("CSV") || requestVO.getOutputType().equalsIgnoreCase("TABULAR") || requestVO.getOutputType().equalsIgnoreCase("JSON")
                        || requestVO.getOutputType().equalsIgnoreCase("XML") || requestVO.getOutputType().equalsIgnoreCase("HTML")) {
                    response.setContentType("text/html");
                } else {
                    response.setContentType("application/octet-stream");
                }
                // The length is read from the file on disk, so the file must be fully written when
                // the service returns its path.
                response.setContentLength((int) file.length());
                try (final InputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, response.getOutputStream());
                } catch (final Exception ex) {
                    logger.error("Error during copying the file =>", ex);
                    // Rethrown so the outer catch wraps it, together with any header or flush
                    // failure, in a RuntimeException.
                    throw ex;
                }
                logger.debug("File path response is returned to client");
                response.flushBuffer();
            }
        } catch (Exception ex) {
            logger.error("Erro during reponse written", ex);
            throw new RuntimeException("Error during response written", ex);
        }
    }

    /**
     * JSON-body variant of the file endpoint; it takes output type, template id and parameters
     * from the body, and binding errors are reported as NoHTMLScriptAllowedException.
     */
    @PostMapping("/api/embedded/generateOutput")
    public void generateEmbeddedOutput(@Valid @RequestBody final EmbeddedReportVO requestVO, final HttpServletRequest request, final HttpServletResponse response,
            final BindingResult bindingResult) throws Exception {
        if (bindingResult.hasErrors()) {
            throw new NoHTMLScriptAllowedException();
        }
        final AccessToken reportToken = userService.findToken(requestVO.getToken());
        if (reportToken == null || reportToken.isExpired()) {
            throw new RuntimeException("Report token is expired, Please check again");
        } else {
            String filePath = getOutputFilePath(requestVO, request, response);
            generateResponseWithOutputFile(filePath, requestVO, response);
        }
    }

    /**
     * Asks the analysis report service, authenticated as the report's creator, to render the report
     * and returns the path of the generated file, or null when the call failed.
     */
    private String getOutputFilePath(final EmbeddedReportVO requestVO, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String baseURL = reportingProperties.getBaseURL();
        Report report = null;
        User user = null;
        Long userId = null;
        String jotToken = null;
        String filePath = null;
        // The analysis endpoint sits under the secure path, which is why the creator's bearer
        // token is built below.
        String reportOutputUrl = baseURL + "/rest/secure/analysis-report";
        final AccessToken reportToken = userService.findToken(requestVO.getToken());
        // The creator's token is generated only when the access token names a report; otherwise
        // jotToken stays null and is concatenated into the header as the text null.
        if (reportToken.getReportId() != null) {
            // The id is loaded as a meta object and cast to Report; its createdBy id selects the
            // user whose login is used to sign the outgoing call.
            report = (Report) metaObjectRepository.getOne(reportToken.getReportId());
            userId = report.getCreatedBy();
            user = userRepository.getOne(userId);
            jotToken = authTokenProvider.generateToken(user.getLogin(), null);
        }
        final String token = requestVO.getToken();
        if (reportToken != null) {
            RunReportRequestVO vo = new RunReportRequestVO();
            vo.setToken(token);
            vo.setOutputType(requestVO.getOutputType());
            vo.setTempalteId(requestVO.getTemplateId());
            vo.setParameters(requestVO.getParameters());
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("Authorization", "Bearer " + jotToken);
                HttpEntity<RunReportRequestVO> entity = new HttpEntity<RunReportRequestVO>(vo, headers);
                // The service replies with the path of the generated file as a plain string;
                // generateResponseWithOutputFile opens that path locally, so both sides must see
                // the same file system.
                filePath = restTemplate.postForObject(reportOutputUrl, entity, String.class);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                response.setStatus(500);
                response.getWriter().write(ex.getMessage());
                response.flushBuffer();
            }
        }
        return filePath;
    }
    /**
     * Runs an operational report chosen by template short name and writes the service's string
     * reply as report.json.
     */
    @PostMapping(value = "/api/embedded/generateJson",produces = { "application/json",MediaType.APPLICATION_JSON_VALUE })
    public void generateJsonOutput(@Valid @RequestBody final EmbeddedReportVO requestVO, final HttpServletRequest request, final HttpServletResponse response) {
        final String baseURL = reportingProperties.getBaseURL();
        StringBuilder builder = new StringBuilder();
        String reportOutputUrl = baseURL + "/api/getOperationalReportOutput";
        final AccessToken reportToken = userService.findToken(requestVO.getToken());
        String token = requestVO.getToken();
        if (reportToken != null) {
            // a secured token is exchanged for a web service token before running the report
            if (reportToken.isSecurity()) {
                if (requestVO.getSecurityUSer() != null && requestVO.getServiceName() != null && requestVO.getWsUserName() != null && requestVO.getWsPassword() != null) {

                    String wsUrl = baseURL + "/api/service";
                    WebserviceRequestVO vo = new WebserviceRequestVO();
                    vo.setToken(requestVO.getToken());
                    vo.setSecurityUSer(requestVO.getSecurityUSer());
                    vo.setServiceName(requestVO.getServiceName());
                    vo.setWsUserName(requestVO.getWsUserName());
                    vo.setWsPassword(requestVO.getWsPassword());
                    // The reply from the web service endpoint replaces the caller's token for the
                    // report run that follows.
                    String wsToken = restTemplate.postForObject(wsUrl, vo, String.class);
                    token = wsToken;
                } else {
                    if (requestVO.getSecurityUSer() == null)
                        builder.append(" 'securityUSer' is null, ");
                    if (requestVO.getToken() == null)
                        builder.append(" 'token' is null, ");
                    if (requestVO.getServiceName() == null)
                        builder.append(" 'serviceName' is null, ");
                    if (requestVO.getWsUserName() == null)
                        builder.append(" 'wsUserName' is null, ");
                    if (requestVO.getWsPassword() == null)
                        builder.append(" 'wsPassword' is null, ");
                    logger.error("It is private token, " + builder.toString() + " Please check documenatation");
                    throw new RuntimeException("It is private token, " + builder.toString() + " Please check documenatation");
                }
            }
            RunReportRequestVO vo = new RunReportRequestVO();
            vo.setToken(token);
            vo.setOutputType(requestVO.getOutputType());
            vo.setTempalteShortName(requestVO.getTempalteShortName());
            vo.setParameters(requestVO.getParameters());

            // A null reply means the service produced no output and ends the request with an
            // exception.
            String responseVo = restTemplate.postForObject(reportOutputUrl, vo, String.class);
            if(responseVo == null) {
                String errMsg = "No output file generated, please check log file";
                logger.error(errMsg);
                throw new RuntimeException(errMsg);
            }
            response.setHeader("Content-Disposition", "attachment; filename='report.json'");
            try {
                response.getOutputStream().write(responseVo.getBytes());
                response.flushBuffer();

            } catch (IOException e) {
                logger.error("There is an issue while flusing th response stream : " + e.toString());
            }
        } else {
            throw new RuntimeException("Report token is invalid, Please check again");
        }

    }
}
