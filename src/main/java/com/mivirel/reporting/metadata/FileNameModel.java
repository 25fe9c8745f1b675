package com.mivirel.reporting.metadata;

import java.util.Date;

/**
 * Holds the values used to name an output file. Dates are typed Object, so no particular date
 * class is required.
 */
public class FileNameModel {

	private String formatValue;
	private String reportName;
	private Long processId;
	private Long reportId;
	private String dateFormat;
	private Object runTimeDate;
	private Object downloadTimeDate;
	
	/**
	 * Leaves every field null. The id getters and the download-date getter substitute defaults.
	 */
	public FileNameModel() {
	}
	
	public FileNameModel(String formatValue, String reportName, Long processId,Long reportId
			, String dateFormat,Object runTimeDate,Object downloadTimeDate) {
		this.formatValue = formatValue;
		this.reportName = reportName;
		this.processId = processId;
		this.reportId = reportId;
		this.dateFormat = dateFormat;
		this.runTimeDate = runTimeDate;
		this.downloadTimeDate = downloadTimeDate;
	}

	/**
	 * @return the formatValue
	 */
	public String getFormatValue() {
		return formatValue;
	}

	/**
	 * @param formatValue the formatValue to set
	 */
	public void setFormatValue(String formatValue) {
		this.formatValue = formatValue;
	}

	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return reportName;
	}

	/**
	 * @param reportName the reportName to set
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * @return the processId, or -1 if not set
	 */
	public Long getProcessId() {
		// An unset id reads as -1L rather than null, so a stored -1 cannot be told apart from
		// unset.
		return (processId!=null?processId.longValue():-1L);
	}

	/**
	 * @param processId the processId to set
	 */
	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	/**
	 * @return the reportId, or -1 if not set
	 */
	public Long getReportId() {
		return (reportId!=null?reportId.longValue():-1L);
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	/**
	 * @return the dateFormat
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * @return the runTimeDate
	 */
	public Object getRunTimeDate() {
		return runTimeDate;
	}

	/**
	 * @param runTimeDate the runTimeDate to set
	 */
	public void setRunTimeDate(Object runTimeDate) {
		this.runTimeDate = runTimeDate;
	}

	/**
	 * @return the downloadTimeDate, or the current date if not set
	 */
	public Object getDownloadTimeDate() {
		// When unset, a new Date is built on every call and never stored, so two calls can return
		// different times.
		return (downloadTimeDate!=null?downloadTimeDate:new Date());
	}

	/**
	 * @param downloadTimeDate the downloadTimeDate to set
	 */
	public void setDownloadTimeDate(Object downloadTimeDate) {
		this.downloadTimeDate = downloadTimeDate;
	}

	
}
