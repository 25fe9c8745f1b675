package com.mivirel.reporting.publisher.chart;

import com.haulmont.yarg.formatters.impl.doc.connector.LinuxProcessManager;
import com.haulmont.yarg.formatters.impl.doc.connector.OOServer;
import com.haulmont.yarg.formatters.impl.doc.connector.ProcessManager;
import com.haulmont.yarg.formatters.impl.doc.connector.WinProcessManager;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class YargOfficeStartup {
	@Autowired
	private ReportingProperties reportingProperties;

	private final Logger logger = LoggerFactory.getLogger(YargOfficeStartup.class);

	@Value("${orbit.cuba.reporting.office.convertor:false}")
	private boolean useYargOfficeConvertion;

	public void start() {
		try {
			if (!useYargOfficeConvertion) {
				logger.debug("Office Initialization skipped as per the flag in properties.");
				return;
			}

			// The checks short-circuit in order, so the file check runs only for a non-empty path,
			// and an empty port array also skips startup.
			if (reportingProperties.getLibrePathLocation() == null
					|| reportingProperties.getLibrePathLocation().isEmpty()
					|| !new File(reportingProperties.getLibrePathLocation()).exists()
					|| reportingProperties.getLibrePorts().length <= 0) {
				logger.debug("Office Server or Ports is not avaliable. so Initialization is Skipped");
			} else {
				ProcessManager processManager = null;
				// The OS name is lower-cased so the prefix tests match names such as "Windows 10"
				// or "Linux".
				String os = System.getProperty("os.name").toLowerCase();
				if (os.startsWith("windows")) {
					processManager = new WinProcessManager();
				}
				if (os.startsWith("linux")) {
					processManager = new LinuxProcessManager();
				}
				// Only the first configured port is used, even when several are listed.
				OOServer server = new OOServer(reportingProperties.getLibrePathLocation(),
						OOServer.getDefaultOOoOptions(), "127.0.0.1", reportingProperties.getLibrePorts()[0],
						processManager);
				server.start();
				logger.debug("Office Initialization Completed");
			}
		} catch (Exception e) {
			logger.error("Office not Initialized. due to some error", e);
		}
	}

}
