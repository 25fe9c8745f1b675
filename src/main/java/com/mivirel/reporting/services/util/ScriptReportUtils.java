/*
 * Makes sure a chart library needed by a custom widget script is installed by running the
 * configured Python or R interpreter as a child process. checkorInstall picks the interpreter from
 * the widget's source language. The language-specific method then checks the configured binary
 * path and builds the install command. executeScript runs that command, logs its output and turns
 * the exit code into a boolean.
 */
package com.mivirel.reporting.services.util;

import com.mivirel.reporting.dto.CustomWidgetDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScriptReportUtils {

    @Value("${orbit.python.binary.path}")
    private String pythonBinaryPath;

    @Value("${orbit.r.binary.path}")
    private String rBinaryPath;

    private static final Logger logger = LoggerFactory.getLogger(ScriptReportUtils.class);

    /**
     * Matching is exact and case-sensitive: only "PYTHON" and "R" lead to an install, and any
     * other value, including null, returns true without running anything.
     */
    public boolean checkorInstall(CustomWidgetDTO customWidgetDTO){
        String lang = customWidgetDTO.getSourceLanguage();
        String chartLib = customWidgetDTO.getChartLibrary();
        if("PYTHON".equals(lang)){
           return checkinstallforPython(chartLib);
        }else if ("R".equals(lang)) {
            return checkinstallforRscript(chartLib);
        }else{
           return  true;
       }
    }

    /**
     * Throws RuntimeException before starting any process when the property is empty or no file
     * exists at that path.
     */
    private boolean checkinstallforRscript(String chartLib) {
        if(StringUtils.isEmpty(rBinaryPath))
            throw new RuntimeException("Rscript path does not exist in application properties");
        if(!new File(rBinaryPath).exists())
            throw new RuntimeException("Rscript does not exist in the given path in application properties");
        // escape the package name so it stays inside the R string literal
        String escapedLib = String.valueOf(chartLib).replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped so the added backslashes are not
        // doubled again; e.g. gg'x becomes install.packages('gg\'x'). A null library becomes the
        // text null through String.valueOf.
        String[] cmd = new String[]{rBinaryPath, "-e", "install.packages('"+escapedLib+"')"};
        return executeScript(cmd, "Rscript", chartLib);

    }

    private boolean checkinstallforPython(String chartLib) {
        if(StringUtils.isEmpty(pythonBinaryPath))
            throw new RuntimeException("Python path does not exist in application properties");
        if(!new File(pythonBinaryPath).exists())
            throw new RuntimeException("Python does not exist in the given path in application properties");
        // The -- ends pip's option parsing, so a library name beginning with a dash is read as a
        // package rather than an option; each array element is passed as its own argument, with no
        // shell in between.
        String[] cmd = new String[]{pythonBinaryPath, "-m", "pip", "install", "--", chartLib};

        return executeScript(cmd, "Python", chartLib);
    }

    private boolean executeScript(String[] cmd, String language, String chartLib) {
        Process process = null;

        try {
            logger.debug(language+" Package("+chartLib+") installation" + " started");

            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            // Merging stderr into stdout lets the single reader below drain all output, so the
            // child cannot stall on a full, unread error pipe.
            processBuilder.redirectErrorStream(true);

            process = processBuilder.start();
            String processOutputLine = null;

            try (BufferedReader processOutputReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))
            ) {

                // Reads until end of stream, which comes when the child closes its output, and
                // only then waits for the exit code.
                while ((processOutputLine = processOutputReader.readLine()) != null) {
                    logger.debug(processOutputLine);
                }

                int exitVal = process.waitFor();

                // Only exit code 0 counts as installed; any other code falls through to the return
                // false at the end.
                if (exitVal == 0) {
                    logger.debug(language+" Package("+chartLib+") installation" + " Completed");
                    logger.debug(language+" Package("+chartLib+") installation" + " successfully : {}", Arrays.toString(cmd));
                    return  true;
                } else {
                    logger.debug(language+" Package("+chartLib+") installation" + " Failed..");
                }
            }
        } catch (Exception e) {
            // Any failure to start, read or wait is logged and rethrown as RuntimeException, so
            // callers get either a boolean or an exception.
            logger.error(language+" Package("+chartLib+") installation" + " Error Occurred: {}", e);
            throw new RuntimeException(language+" Package("+chartLib+") installation" + " Error Occurred: {}", e);
        } finally {
            // Runs on every path, success, failure or exception, so the child process is ended if
            // it is still running.
            if (process != null)
                process.destroy();
            process = null;
        }
        return false;
    }
}
