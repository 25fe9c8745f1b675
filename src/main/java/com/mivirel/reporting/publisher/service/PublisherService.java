/*
 * Turns publish models into documents through external tools. getXSLFO normalises a model,
 * wrapping a lone table or image in a single-page dashboard, and gets the template string from
 * TemplateEngineService. publishOutput applies XSL bytes to an XML data file with XSLT and streams
 * the resulting XSL-FO into Apache FOP, which writes a PDF or RTF file. generateImage runs a
 * PhantomJS process that renders a URL to an image file within a configurable timeout. The three
 * paths share only injected configuration, never per-call state.
 */
package com.mivirel.reporting.publisher.service;

import com.mivirel.reporting.publisher.constant.TemplateConstants;
import com.mivirel.reporting.publisher.exception.OrbitPublisherException;
import com.mivirel.reporting.publisher.model.ColumnModel;
import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.publisher.model.TableModel;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PublisherService {

    private final Logger logger = LoggerFactory.getLogger(PublisherService.class);

    @Autowired
    private TemplateEngineService templateEngineService;

    @Autowired
    private ReportingProperties reportingProperties;

    /**
     * Timeout in minutes, 30 when the property is absent. generateImage converts it to
     * milliseconds and uses that value both as the PhantomJS argument and as its own wait limit.
     */
    @Value("${orbit.phantomjs.timeout:30}")
    private Integer phantomjsTimeout;


    /**
     * Method to generate RTF/PDF Report using XML and XSL Files
     *
     * @param xmlFilePath
     * @param xslContents
     * @param outputFilePath
     * @param outputType
     * @param output
     * @throws FileNotFoundException
     * @throws TransformerException
     * @throws FOPException
     */
    public OutputStream publishOutput(String xmlFilePath, byte[] xslContents, String outputFilePath, String outputType,
                                      OutputStream output)
            throws FileNotFoundException, TransformerException, FOPException {
        // This renders the document and closes the file first. The stream returned below reopens
        // that file in append mode, so anything written to it lands after the finished document,
        // and the caller must close it.
        publishOutput(xmlFilePath, xslContents, outputFilePath, outputType);
        return new FileOutputStream(outputFilePath, true);
    }

    /**
     * One-pass pipeline: the XSL bytes are compiled into a Transformer, the XML is transformed,
     * and the XSL-FO it produces is fed as SAX events straight into FOP, which writes to
     * outputFilePath. No intermediate FO is stored, and an existing output file is truncated.
     */
    public void publishOutput(String xmlFilePath, byte[] xslContents, String outputFilePath, String outputType)
            throws FileNotFoundException, TransformerException, FOPException {
        OutputStream output = null;
        FileReader xmlReader = null;
        try {

            StreamSource xmlSource = null;
            // A blank path yields a document holding only an empty REPORT root, so a stylesheet
            // that needs no data can still render. Otherwise the file is read with the platform
            // default charset, and xmlReader is set only in that branch, so the finally block
            // closes it only when a file was opened.
            if (StringUtils.isBlank(xmlFilePath)) {
                xmlSource = new StreamSource(new StringReader("<REPORT/>"));
            } else
                xmlSource = new StreamSource(xmlReader = new FileReader(xmlFilePath));

            // Setup input for XSLT transformation
            StreamSource xlsfoSource = new StreamSource(new ByteArrayInputStream(xslContents));

            // FOP resolves relative URIs in the FO, such as images or fonts, against the process's
            // working directory.
            FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

            // Setup output

            output = new FileOutputStream(outputFilePath);
            // Names the JDK's built-in XSLTC implementation explicitly and loads it through the
            // system class loader, rather than taking whichever factory the classpath supplies by
            // default.
            TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                    ClassLoader.getSystemClassLoader());

            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");


            // Step for XSLT transformation
            Transformer transformer = factory.newTransformer(xlsfoSource);
            Fop fop = null;

            // Only an exact, case-sensitive "RTF" selects RTF. Every other value, including null
            // or "pdf", produces PDF.
            if ("RTF".equals(outputType)) {
                fop = fopFactory.newFop("application/rtf", foUserAgent, output);
            } else {
                fop = fopFactory.newFop("application/pdf", foUserAgent, output);
            }

            // Resulting SAX events (the generated FO) must be piped
            // through to FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Start XSLT transformation and FOP processing Generate the
            // final output
            transformer.transform(xmlSource, res);
        } finally {

            // Each close is guarded separately and its exception is swallowed. A failing output
            // close therefore still lets the reader close, and no close error replaces an
            // exception from the try block.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            try {
                if (xmlReader != null) {
                    xmlReader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a PhantomJS command line, starts the process in the image generator directory, drains
     * its standard output to the debug log on a separate thread, and waits up to the timeout. It
     * returns true when the process exits in time, whatever its exit code, and false if this
     * thread is interrupted. It throws OrbitPublisherException on a timeout or a start failure.
     */
    public boolean generateImage(String httpUrl, String imageRendererFilePath, String imageFilePath, Long processId)
            throws OrbitPublisherException {

        TimeUnit timeoutUnit = TimeUnit.MINUTES;
        // With the default of 30 minutes this gives 1,800,000 ms.
        Long timeoutInMillis = timeoutUnit.toMillis(phantomjsTimeout);
        String zoomFactor = "1";
        // The literal double quotes are kept in the argument, because ProcessBuilder passes each
        // list element as one argument with no shell quote processing.
        String paperFormat = "\"A4\"";
        // Argument order is binary, renderer script, URL, image path, paper format, zoom, and
        // timeout in ms.
        List<String> commandList = new ArrayList<String>(Arrays
                .asList(reportingProperties.getPhantomjsBinaryLocation(processId), imageRendererFilePath, httpUrl,
                        imageFilePath, paperFormat, zoomFactor, Long.toString(timeoutInMillis)));

        if (logger.isDebugEnabled()) {
            // Inserted at index 1 so the flag sits right after the binary and ahead of the script
            // path, making it an option to the binary rather than an argument to the script.
            commandList.add(1, "--debug=false");
        }

        // The list is joined with spaces only for the log message; the process receives the list
        // itself, not this string.
        StringBuilder stringBuilder = new StringBuilder();

        for (String name : commandList) {
            stringBuilder.append(name);
            stringBuilder.append(" ");
        }

        String commandToLog = stringBuilder.toString();

        logger.info("Command executed => {}", commandToLog);

        logger.debug(
                "To debug phantomjs further using web console --debug=true --remote-debugger-port=9000 --remote-debugger-autorun=yes has to be added to the command.");
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(commandList);
        // Relative script or image paths in the command resolve against this directory.
        builder.directory(new File(reportingProperties.getImageGeneratorDirectory()));
        Process process = null;

        try {

            process = builder.start();
            logger.debug("Image generation process started");
            // Standard output is drained line by line so the child cannot stall on a full pipe;
            // standard error is not read. The MDC map is copied so that log lines written by the
            // worker thread keep this caller's context values.
            ProcessOutputLogger outputLogger = new ProcessOutputLogger(process.getInputStream(), logger::debug,
                    MDC.getCopyOfContextMap());
            ExecutorService outputExecutor = Executors.newSingleThreadExecutor();
            outputExecutor.submit(outputLogger);
            // shutdown lets the submitted task run to the end but does not wait for it, so reading
            // goes on while this thread blocks in waitFor.
            outputExecutor.shutdown();

            logger.debug("waiting for process to finish...");
            boolean finished = process.waitFor(timeoutInMillis, TimeUnit.MILLISECONDS);

            logger.debug("Exit status for phantomjs process => {}", finished);

            // A timeout throws here, and the finally block then kills the process that is still
            // running.
            if (Boolean.FALSE.equals(finished)) {
                throw new OrbitPublisherException("PhantomJS process didnot finish in " + "30" + " Minutes time!");
            }

            return true;
        } catch (IOException e) {
            throw new OrbitPublisherException("IOException when generating image for the URL=>" + httpUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still detect it,
            // and reports the interruption as false instead of an exception.
            Thread.currentThread().interrupt();
            return false;
        } finally {

            // Runs on every exit path. On a process that has already exited it has no effect; on a
            // timed-out one it ends the child, which ends the stream the logger thread reads.
            if (process != null) {
                process.destroyForcibly();
            }
            process = null;
        }

    }

    /**
     * Changes the passed model in place: its header is escaped, and for a table or image its width
     * and column formats may be rewritten. It returns null for any outputType other than an exact
     * PDF, RTF or HTML.
     */
    public String getXSLFO(PublishModel publishModel, String outputType, Long processId) throws IOException {
        logger.debug("getXSLFO method started");
        // Single tables and images are wrapped into a single page dashboard
        DashboardModel dashboardModel = null;

        if (publishModel.getHeader() != null) {
            publishModel.setHeader(Util.escapeXml(publishModel.getHeader()));
        }

        // A table or image becomes the sole part of a new single-page dashboard with 12 columns.
        // Its width of 0, the int default, is read as unset and becomes 12, so it fills the row.
        if (publishModel instanceof TableModel || publishModel instanceof ImageModel) {
            dashboardModel = new DashboardModel();

            dashboardModel.setPageType(DashboardModel.GenerationType.SINGLE_PAGE);

            if (publishModel.getWidth() == 0) {
                publishModel.setWidth(TemplateConstants.PAGE_DEFAULT_WIDTH_IN_PARTS);
            }
            dashboardModel.setName(publishModel.getName());

            // If it contains negative number, we have to show in brackets for tables.

            if (publishModel instanceof TableModel) {
                List<ColumnModel> columns = ((TableModel) publishModel).getColumns();

                for (ColumnModel column : columns) {
                    // The nnbr value must be a Boolean when present, since the cast fails
                    // otherwise. A format such as #,##0.00 becomes #,##0.00;(#,##0.00), where the
                    // part after the semicolon is the pattern for negatives. Because the model is
                    // changed in place, a second call appends again.
                    if (column.getProperties().get("nnbr") != null && (boolean) column.getProperties().get("nnbr")) {
                        String format = (String) column.getProperties().get("fmt");
                        column.getProperties().put("fmt", format + ";(" + format + ")");
                    }
                }
            }

            dashboardModel.getParts().add(publishModel);

            dashboardModel.setColumnCount(TemplateConstants.PAGE_DEFAULT_WIDTH_IN_PARTS);

            // From here on the wrapping dashboard, not the original part, goes to the template
            // engine.
            publishModel = dashboardModel;

        }

        // All three accepted types are served by the same getPDFTemplate call.
        if ("PDF".equals(outputType) || "RTF".equals(outputType) || "HTML".equals(outputType)) {
            logger.debug("from getXSLFO to PDFTemplate in template Engine Service ");
            return templateEngineService.getPDFTemplate(publishModel, processId);
        } else
            return null;

    }

    /**
     * Copies a stream to a consumer one line at a time, after installing the given MDC map on the
     * running thread. It finishes when the stream reaches its end.
     */
    class ProcessOutputLogger implements Runnable {
        private InputStream inputStream;

        private Consumer<String> consumer;

        private Map<String, String> contextMap;

        public ProcessOutputLogger(InputStream inputStream, Consumer<String> consumer, Map<String, String> contextMap) {
            this.inputStream = inputStream;
            this.consumer = consumer;
            this.contextMap = contextMap;
        }

        @Override
        public void run() {
            MDC.setContextMap(contextMap);
            // Decodes with the platform default charset and blocks on each read until a line
            // arrives or the stream ends.
            new BufferedReader(new InputStreamReader(inputStream)).lines().forEach(consumer);
        }
    }

}
