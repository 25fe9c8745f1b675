package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

/**
 * The run of one part of a process (an output, a delivery, a notification): the child process
 * that carries it out, its status and phase, and its log and output files. The definition parts
 * of an OrbitProcess leave these null until the process has run.
 */
public class OrbitProcessParent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long processId;
	private String status;
	private String phase;
	private String logPath;
	private String outputFilePath;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}
}
