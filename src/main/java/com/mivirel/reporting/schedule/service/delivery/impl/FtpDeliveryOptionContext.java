package com.mivirel.reporting.schedule.service.delivery.impl;

/**
 * The file an FTP or SFTP delivery sends: the local path and the name it gets on the server.
 */
public class FtpDeliveryOptionContext {

	private String outputFilePath;
	private String fileName;

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
