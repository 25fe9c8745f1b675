/*
 * Runs one scheduled Quartz job that produces a report output for a process and then delivers it.
 * It first marks the process RUNNING and saves a log path, then branches on the schedule output
 * type. CSV or TEXT, Excel without a template, and TABULAR go through the inherited
 * generateCsvOutput, generateXlsxOutput and generateJSONOutput helpers. Other types take the XML
 * written by a parent process and either hand ORBIT templates to the publisher proxy, or apply an
 * XSL-FO stylesheet that FOP renders to PDF or RTF, or that a second stylesheet turns into HTML.
 * Generation failures become JobExecutionException, while delivery failures on the CSV, Excel and
 * TABULAR paths are only logged.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.publisher.service.PublisherService;
import com.mivirel.reporting.remote.services.PublisherProxy;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed job; the injected collaborators below are used from execute, and all per-run
 * inputs come from the merged job data map.
 */
@Component
public class OperationalReportOutputJob extends ReportRunJob {
    private final Logger logger = LoggerFactory.getLogger(OperationalReportOutputJob.class);

    @Autowired
    private ReportingProperties reportingProperties;
    @Autowired
    private PublisherProxy publisherProxy;
    @Autowired
    private ProcessService processService;
    @Autowired
    private TemplateRepository templateRepository;
    @Autowired
    private PublisherService publisherService;

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");
        logger.info("Started OperationalReportOutputJob. Job key=>{} and processId=>{}", context.getJobDetail().getKey(), processId);
        // The RUNNING state is saved before any generation starts, so the status changes even if a
        // later step throws.
        com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
        logger.info("Job status changed to RUNNING.");
        // The log path is the configured folder plus the id, e.g. folder "/logs/" and id 42 give
        // "/logs/42.log"; the folder value must carry its own trailing separator.
        String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
        process.setLogFilePath(logFilePath);
        // Keeps the saved instance so later saves in the XML branch work on the persisted entity.
        process = processService.saveOrbitProcess(process);
        logger.info("Log file path is updated to =>{}", logFilePath);

        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        ScheduleOutput scheduleOutput = (ScheduleOutput) dataMap.get("scheduleOutput");
        Long reportId = orbitProcess.getReportId();
        logger.info("reportId=>{}", reportId);

        // CSV and TEXT share the delimited-text path in the final else; every other output type is
        // handled inside this block.
        if (!"CSV".equals(scheduleOutput.getOutputType()) &&
                !"TEXT".equals(scheduleOutput.getOutputType())) {

            // A template id of -1 means no stored template, and only then does an XLSX or XLS
            // request use the direct Excel generator.
            if( (scheduleOutput.getTemplateId() == -1) && ("XLSX".equals(scheduleOutput.getOutputType()) || "XLS".equals(scheduleOutput.getOutputType()))){
                logger.info("Generating " + " EXCEL output.");
                ClientQueryModel clientQueryModel = (ClientQueryModel) dataMap.get("clientQueryModel");
                // The shared query model is stamped with this run's process id and output type and
                // flagged as scheduled before the generator helper receives it.
                clientQueryModel.setProcessId(processId);
                clientQueryModel.setOutputType(scheduleOutput.getOutputType());
                clientQueryModel.setScheduledRun(true);
                boolean excelSuccess = generateXlsxOutput(processId, process, clientQueryModel);
                if(!excelSuccess){
                    // When the schedule asks for completion notices, a line is logged before the
                    // failure is raised.
                    if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
                        logger.info("Sending failure notification mail.");
                    }

                    throw new JobExecutionException("Failed to create EXCEL file.");
                }
                // On this path a delivery error is caught and logged, so the job still ends
                // without an exception once the file exists.
                try {
                    applyDeliveries(context, orbitProcess, process, scheduleOutput);
                } catch (Exception ex){
                    logger.info("Error when delivering outputs for the output=>{}", scheduleOutput.getOutputFilePath());
                }
            }
            else if("TABULAR".equals(scheduleOutput.getOutputType())){
                logger.info("Generating " + " TABULAR output.");
                ClientQueryModel clientQueryModel = (ClientQueryModel) dataMap.get("clientQueryModel");
                clientQueryModel.setProcessId(processId);
                clientQueryModel.setOutputType(scheduleOutput.getOutputType());
                clientQueryModel.setScheduledRun(true);
                boolean isJSONGenerated = generateJSONOutput(processId, process, clientQueryModel);
                if(!isJSONGenerated){
                    if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
                        logger.info("Sending failure notification mail.");
                    }

                    throw new JobExecutionException("Failed to create JSON file.");
                }
                try {
                    applyDeliveries(context, orbitProcess, process, scheduleOutput);
                } catch (Exception ex){
                    logger.info("Error when delivering outputs for the output=>{}", scheduleOutput.getOutputFilePath());
                }
            }else {
                // The parent process is the one that produced the XML data; its output file is the
                // transform input for every branch below.
                Long parentProcessId = dataMap.getLongValue("parentProcessId");
                logger.info("parentProcessId=>{}", parentProcessId);
                com.mivirel.reporting.domain.Process xmlProcess = processService.findProcess(parentProcessId);
                logger.info("Generating  {} output.", scheduleOutput.getOutputType());
                logger.info("Generated XML file path=>{}", xmlProcess.getOutputFilePath());

                // The target is the publish folder plus id plus the lower-cased type, e.g.
                // "/pub/", id 42 and "PDF" give "/pub/42.pdf".
                String outputFilePath = reportingProperties.getPubLocation() + processId + "." + scheduleOutput.getOutputType().toLowerCase();
                process.setOutputFilePath(outputFilePath);
                process.setOutputType(scheduleOutput.getOutputType());
                processService.saveOrbitProcess(process);
                logger.info("Output file path is updated to =>{}", outputFilePath);

                Template template = null;
                // Without a stored template the type stays XSLFO and the stylesheet is generated
                // from the table publish model.
                String templateType = "XSLFO";
                String genXsl = null;
                if (scheduleOutput.getTemplateId() == -1) {
                    PublishModel tableModel = (PublishModel)dataMap.get("tableModel");
                    try {
                        // If XSL generation throws IOException, the error is logged and genXsl
                        // remains null.
                        genXsl = publisherService.getXSLFO(tableModel, scheduleOutput.getOutputType(), processId);
                    } catch (IOException e) {
                        logger.info("Error when getting xsl template.", e);
                    }
                    logger.info("Generated XSL from table publish model.");
                    logger.info("*******************************");
                    logger.debug(genXsl);
                    logger.info("*******************************");
                } else {
                    // With a stored template, its type decides the switch below and its file
                    // contents become the stylesheet.
                    template = templateRepository.getOne(scheduleOutput.getTemplateId());
                    templateType = template.getType();
                }

                switch (templateType) {
                    // ORBIT templates do no local transform; the proxy writes outputFilePath
                    // itself, and any failure, delivery included, is rethrown as
                    // JobExecutionException.
                    case "ORBIT":
                        try {
                            ClientQueryModel clientQueryModel = (ClientQueryModel) dataMap.get("clientQueryModel");
                            clientQueryModel.setProcessId(processId);
                            clientQueryModel.setOutputType(scheduleOutput.getOutputType());
                            clientQueryModel.setScheduledRun(true);

                            logger.info("Started " + scheduleOutput.getOutputType() + " generation for ORBIT template.");
                            publisherProxy.generatePublisherReport(clientQueryModel, processId, scheduleOutput.getTemplateId(),
                                    scheduleOutput.getOutputType(), outputFilePath, null);

                            logger.debug(scheduleOutput.getOutputType() + " output file created successfully with ORBIT template.");
                            applyDeliveries(context, orbitProcess, process, scheduleOutput);
                        } catch (Exception e) {
                            if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
                                logger.info("Sending failure notification mail.");
                            }
                            logger.error("Erro when generating output " + scheduleOutput.getOutputType() + " with OTBIT template", e);
                            throw new JobExecutionException("Error when generating " + scheduleOutput.getOutputType() + " output with ORBIT template.", e);
                        }
                        break;
                    // XSLFO covers PDF, RTF and HTML; any other output type falls through to the
                    // break without writing a file.
                    case "XSLFO":
                        if ("PDF".equals(scheduleOutput.getOutputType()) ||
                                "RTF".equals(scheduleOutput.getOutputType())) {
                            logger.info("***************************************************PDF*******************************************************************");
                            // Both the output file and the parent's XML are closed by
                            // try-with-resources even when the transform fails.
                            try(OutputStream out = new FileOutputStream(outputFilePath);
                                FileReader xmlReader = new FileReader(xmlProcess.getOutputFilePath())) {
                                StreamSource xmlSource = new StreamSource(xmlReader);
                                StreamSource xlsfoSource = null;
                                // A stored template takes precedence over generated XSL when
                                // building the stylesheet source.
                                if (template != null || genXsl != null) {
                                    xlsfoSource = new StreamSource(new ByteArrayInputStream(template != null ? template.getFileContents() : genXsl.getBytes()));
                                }
                                // FOP resolves relative resources against the process working
                                // directory.
                                FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
                                FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
                                // Xalan is named explicitly; a null class loader makes the lookup
                                // use the thread context class loader.
                                TransformerFactory factory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);
                                Transformer transformer = factory.newTransformer(xlsfoSource);
                                Fop fop;
                                // RTF and PDF differ only in the MIME type given to FOP; both
                                // render into the same output stream.
                                if ("RTF".equals(scheduleOutput.getOutputType())) {
                                    fop = fopFactory.newFop("application/rtf", foUserAgent, out);
                                } else {
                                    fop = fopFactory.newFop("application/pdf", foUserAgent, out);
                                }
                                // The SAXResult streams the transform's FO events straight into
                                // FOP, so no intermediate FO file exists on this path.
                                Result res = new SAXResult(fop.getDefaultHandler());
                                transformer.transform(xmlSource, res);

                                logger.debug(scheduleOutput.getOutputType() + " output file created successfully.");
                                applyDeliveries(context, orbitProcess, process, scheduleOutput);
                            } catch (Exception e) {
                                // Any failure here, delivery included, is wrapped as
                                // JobExecutionException.
                                throw new JobExecutionException("Error when generating " + scheduleOutput.getOutputType() + " output. Error=>", e);
                            }
                        } else if ("HTML".equals(scheduleOutput.getOutputType())) {
                            // fo2html.xsl is a classpath stylesheet that converts an XSL-FO
                            // document into HTML.
                            ResourceLoader loader = new ResourceLoader("templates/fo2html.xsl");
                            // Four resources are opened together: the intermediate FO file
                            // "<pub><id>.xsl", the converter stylesheet, the final HTML file and
                            // the XML data.
                            try (OutputStream out = new FileOutputStream(reportingProperties.getPubLocation() + processId + ".xsl");
                                 InputStream inputStream = loader.getResource();
                                 OutputStream pdfStream = new FileOutputStream(outputFilePath);
                                 FileReader xmlReader = new FileReader(xmlProcess.getOutputFilePath())) {
                                logger.info("FO to HTML converter style sheet found.");
                                logger.info("***************************************************PDF*******************************************************************");
                                TransformerFactory factory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);
                                // First pass: apply the XSL-FO stylesheet to the XML data and store the result.
                                StreamSource xmlSource = new StreamSource(xmlReader);
                                // Stylesheet selection matches the PDF branch: stored template
                                // contents first, otherwise the generated XSL.
                                StreamSource xlsfoSource = null;
                                if (template != null || genXsl != null) {
                                    xlsfoSource = new StreamSource(new ByteArrayInputStream(template != null ? template.getFileContents() : genXsl.getBytes()));
                                }
                                Transformer transformer = factory.newTransformer(xlsfoSource);
                                StreamResult sro = new StreamResult(out);
                                transformer.transform(xmlSource, sro);

                                // Second pass: convert the stored FO document to HTML.
                                try (FileReader xslReader = new FileReader(reportingProperties.getPubLocation() + processId + ".xsl")) {
                                    StreamSource xslSource = new StreamSource(xslReader);
                                    // The converter stylesheet replaces the first stylesheet, and
                                    // the stored FO file becomes the input.
                                    xlsfoSource = new StreamSource(inputStream);
                                    transformer = factory.newTransformer(xlsfoSource);
                                    // Forces UTF-8 in the HTML output regardless of the
                                    // stylesheet's own declaration.
                                    transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
                                    StreamResult out2 = new StreamResult(pdfStream);
                                    transformer.transform(xslSource, out2);
                                }

                                logger.info("HTML output generated successfully.");
                                applyDeliveries(context, orbitProcess, process, scheduleOutput);
                            } catch (FileNotFoundException e) {
                                logger.info("FO to HTML converter style sheet not found.");
                                throw new JobExecutionException("templates/fo2html.xsl not found.", e);
                            } catch (TransformerConfigurationException e) {
                                throw new JobExecutionException("TransformerConfigurationException when converting xslfo to html", e);
                            } catch (TransformerException e) {
                                throw new JobExecutionException("TransformerException when converting xslfo to html", e);
                            } catch (IOException e) {
                                throw new JobExecutionException("IOException when converting xslfo to html", e);
                            }
                        }
                        break;
                    // Template types other than ORBIT and XSLFO generate nothing and leave the
                    // process without an output file.
                    default:
                        break;
                }
            }
        }else{
            // Both CSV and TEXT arrive here; the type is passed through so the generator can tell
            // them apart.
            logger.info("Generating " + " CSV output.");
            ClientQueryModel clientQueryModel = (ClientQueryModel) dataMap.get("clientQueryModel");
            clientQueryModel.setProcessId(processId);
            clientQueryModel.setOutputType(scheduleOutput.getOutputType());
            clientQueryModel.setScheduledRun(true);
            // Comma is the default; a blank delimiter setting keeps it.
            char delimiter = ',';
            if (StringUtils.isNotBlank(scheduleOutput.getDelimiter())) {
                // The literal text "\t" stands for a tab delimiter.
                if (scheduleOutput.getDelimiter().equalsIgnoreCase("\\t")) {
                    delimiter = '\t';
                } else {
                    // Only the first character counts, e.g. a setting of ";|" yields ';'.
                    delimiter = scheduleOutput.getDelimiter().charAt(0);
                }
            }
            // The quote defaults to a double quote, and the suppress flag outranks any configured
            // quote character.
            char quoteChar = '"';
            if (scheduleOutput.isSuppressQuoteCharacter()) {
                // Suppression is expressed as the NUL character passed to generateCsvOutput.
                quoteChar = '\0';
            } else if (StringUtils.isNotBlank(scheduleOutput.getQuoteCharacter())) {
                quoteChar = scheduleOutput.getQuoteCharacter().charAt(0);
            }
            // Escape follows the same rules as the quote: double quote by default, NUL when
            // suppressed, otherwise the first configured character.
            char escapeChar = '"';
            if (scheduleOutput.isSuppressEscapeCharacter()) {
                escapeChar = '\0';
            } else if (StringUtils.isNotBlank(scheduleOutput.getEscapeCharacter())) {
                escapeChar = scheduleOutput.getEscapeCharacter().charAt(0);
            }

            // The three chosen characters are passed together, so the combinations are whatever
            // the settings above produce, e.g. tab delimiter, no quote and backslash escape.
            boolean csvSuccess = generateCsvOutput(processId, process, clientQueryModel, scheduleOutput.getOutputType(),
                    delimiter, quoteChar, escapeChar);
            if (!csvSuccess) {
                if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
                    logger.info("Sending failure notification mail.");
                }
                throw new JobExecutionException("Failed to create CSV file.");
            }
            // As on the Excel and TABULAR paths, delivery errors are logged with the output path
            // and not rethrown.
            try {
                applyDeliveries(context, orbitProcess, process, scheduleOutput);
            } catch(Exception ex){
                logger.info("Error when delivering outputs for the output=>{}", scheduleOutput.getOutputFilePath());
        }
    }
    }
}
