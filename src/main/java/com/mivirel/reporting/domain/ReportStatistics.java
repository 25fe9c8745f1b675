/*
 * Maps one row of the orb_report_stats table, recording a single run: the linked report or
 * process, who ran it and when, how long it took, how many rows came back, any error text, the
 * parameters and SQL used, and output, report and component labels. It extends
 * AbstractAuditingEntity and adds only plain accessors and toString, so callers fill fields
 * through setters before saving, while id is generated on persist.
 */
package com.mivirel.reporting.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "orb_report_stats")
public class ReportStatistics extends AbstractAuditingEntity implements Serializable {

    /**
     * Static fields are never persisted, so Transient has no mapping effect here; the constant
     * only versions Java serialization.
     */
    @Transient
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Left out of JSON output and marked for lazy loading, so serializing this entity does not
     * pull in the related report.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "report_id")
    private Report report;

    /**
     * Treated like report: skipped during JSON serialization and fetched only when accessed.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private Process process;

    @Column(name = "execution_time")
    private Long executionTime;

    /**
     * A primitive int, so an unset count reads as 0 and looks the same as a run with no rows;
     * executionTime above is a Long and can stay null.
     */
    @Column(name = "rows_retrieved")
    private int rowsRetrieved;

    @Column(name = "error_message")
    private String errorMessage;

    /**
     * Starts as an empty HashMap, so getParameters returns a map until setParameters replaces it;
     * both accessors share the same map reference.
     */
    @Column(name = "parameters")
    @Basic(fetch = FetchType.LAZY)
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * Bean Validation rejects a null runBy, and likewise a null runDate below, whenever the entity
     * is validated.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "run_by")
    private User runBy;

    /**
     * TIMESTAMP stores the time of day as well as the date.
     */
    @NotNull
    @Column(name = "run_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date runDate;

    /**
     * These three columns are plain strings with no constraint tying them to ReportStatsOutputType
     * or ReportStatsComponent, so any text, or null, is stored as given.
     */
    @Column(name = "output_type")
    private String outputType;

    @Column(name = "report_type")
    private String reportType;

    @Column(name = "component")
    private String component;

    /**
     * A large-object column with a lazy fetch hint, so the provider may defer reading the query
     * text until getSqlQuery is called.
     */
    @Lob
    @Column(name = "sql_query")
    @Basic(fetch = FetchType.LAZY)
    private String sqlQuery;

    /**
     * A primitive boolean, so it is false when never set.
     */
    @Column(name = "rows_restricted")
    private boolean rowsRestricted;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    public int getRowsRetrieved() {
        return rowsRetrieved;
    }

    public void setRowsRetrieved(int rowsRetrieved) {
        this.rowsRetrieved = rowsRetrieved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public User getRunBy() {
        return runBy;
    }

    public void setRunBy(User runBy) {
        this.runBy = runBy;
    }

    public Date getRunDate() {
        return runDate;
    }

    public void setRunDate(Date runDate) {
        this.runDate = runDate;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public boolean isRowsRestricted() {
        return rowsRestricted;
    }

    public void setRowsRestricted(boolean rowsRestricted) {
        this.rowsRestricted = rowsRestricted;
    }

    @Override
    public String toString() {
        // Includes every field except sqlQuery and rowsRestricted, and embeds the toString output
        // of report, process and runBy.
        return "ReportStatistics [id=" + id + ", report=" + report + ", process=" + process + ", executionTime=" + executionTime
                + ", rowsRetrieved=" + rowsRetrieved + ", errorMessage=" + errorMessage + ", parameters=" + parameters + ", runBy="
                + runBy + ", runDate=" + runDate + ", outputType=" + outputType + ", reportType=" + reportType + ", component="
                + component + "]";
    }

}
