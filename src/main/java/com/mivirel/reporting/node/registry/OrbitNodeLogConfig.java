/*
 * Collects the configured names of four log files into a Spring bean whose values are fixed at
 * construction. The registration runner serialises this bean with Jackson, so its getters define
 * the keys of the logInfo JSON. Renaming a getter changes that JSON. None of the four placeholders
 * supplies a default, so each property must be present when the bean is created.
 */
package com.mivirel.reporting.node.registry;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrbitNodeLogConfig {
    private final String metadataLogFile;
    private final String logFile;
    private final String jobsFile;
    private final String jpaLogFile;

    public OrbitNodeLogConfig(@Value("${logging.orbit_meta_data.file.name.prefix}") String metadataLogFile,
                              @Value("${logging.file.name}") String logFile,
                              @Value("${logging.jobs.file.name}") String jobsFile,
                              @Value("${logging.eclipselink.jpa.file.name}") String jpaLogFile) {
        this.jpaLogFile = jpaLogFile;
        this.metadataLogFile = metadataLogFile;
        this.jobsFile = jobsFile;
        this.logFile = logFile;
    }

    public String getMetadataLogFile() {
        return metadataLogFile;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getJobsFile() {
        return jobsFile;
    }

    public String getJpaLogFile() {
        return jpaLogFile;
    }
}
