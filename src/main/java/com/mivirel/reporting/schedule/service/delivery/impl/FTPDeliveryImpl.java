/*
 * Uploads a locally written report file to an FTP server as one scheduled delivery type.
 * deliverFile builds the remote path from the context's remote directory and file name and opens
 * the local file. It then gets a client from getFTPClient, which connects, checks the server
 * reply, logs in and switches to passive binary mode. The stream is stored under the remote path,
 * and closeFTPClient logs out and disconnects the client whatever the outcome. testDelivery runs
 * the same real upload, so a passing test transfers the file. When safe mode turns FTP off,
 * nothing is sent and both calls report success.
 */
package com.mivirel.reporting.schedule.service.delivery.impl;

import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.SchedulerDelivery;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.services.SafeModeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FTPDeliveryImpl implements SchedulerDelivery {

	private static final Logger LOGGER = LoggerFactory.getLogger(FTPDeliveryImpl.class);
	
	@Autowired
	private SafeModeService safeModeService;
	
	@Override
	public boolean testDelivery(DeliveryOptionContext deliveryOptionContext) throws TestDeliveryException  {
		LOGGER.info("Testing FTP connection for FTP name : {} ",deliveryOptionContext.getName());
		try{
			deliverFile(deliveryOptionContext);
			return true; 
		}catch(DeliveryException e){
			// A DeliveryException from the upload becomes a TestDeliveryException; otherwise the
			// test reports true.
			throw new TestDeliveryException(e);
		}
	}

	@Override
	public boolean deliverFile(DeliveryOptionContext deliveryOptionContext) throws DeliveryException  {
		// With FTP off in safe mode the method goes straight to returning true, so a skipped
		// upload looks the same to callers as a completed one.
		if (safeModeService.isFTPEnabled()) {
			FtpDeliveryOptionContext ftpDeliveryOptionContext = deliveryOptionContext
					.getFtpDeliveryOptionContext();
			String outputFilePath = ftpDeliveryOptionContext.getOutputFilePath();
			String fileName = ftpDeliveryOptionContext.getFileName();
			LOGGER.info("FTP Transfer of File has started");

			FTPClient ftpClient = null;
			String remoteFilePath = deliveryOptionContext.getRemotedirectory(); 
			File localFilePath = new File(outputFilePath);

			/**
			 * Builds FTP file transfer path.
			 */
			if (!remoteFilePath.endsWith("/")) {
				remoteFilePath = remoteFilePath.concat("/");
			}
			// Example: remote directory "/reports" and file name "daily.csv" give
			// "/reports/daily.csv"; a directory already ending in "/" gets no second slash.
			remoteFilePath = remoteFilePath + fileName;

			// The local file is opened before any connection, so a missing file fails as a
			// FileNotFoundException (an IOException) without contacting the server;
			// try-with-resources closes the stream before the catch and finally blocks run.
			try (InputStream inputStream = new FileInputStream(localFilePath);){
			
				LOGGER.info("Secure FTP Server Path : [{}]", remoteFilePath);
				LOGGER.info("Secure FTP File Path   : [{}]", outputFilePath);
				LOGGER.info("Secure FTP File Name   : [{}]", fileName);

				/**
				 * Get ftpClient now
				 */
				ftpClient = getFTPClient(deliveryOptionContext);
				LOGGER.info("FTP : File Exists : {} is {}", localFilePath, (inputStream != null));
				LOGGER.info("FTP : File Upload to Remote Path ={} has started", remoteFilePath);
				// A false result means the server refused the transfer; the DeliveryException
				// thrown for it is not an IOException, so it passes the catch blocks below and
				// reaches the caller after cleanup.
				boolean done = ftpClient.storeFile(remoteFilePath, inputStream);
				if (!done) {
					throw new DeliveryException("FTP : File Upload to Remote Path has Failed, check remote path => " + remoteFilePath);
				}
				LOGGER.info("FTP : File Upload to Remote Path has Completed");
				
			} catch (SocketException e) {
				// SocketException is a subclass of IOException, so it has to be caught first; it
				// is wrapped without the extra message.
				throw new DeliveryException(e);
			} catch (IOException e) {
				throw new DeliveryException("IO exception occurred while delivery!"+e.getMessage(), e);
			}finally{
				// ftpClient is still null if opening the file or getFTPClient failed, which
				// closeFTPClient accepts; getFTPClient closes its own client before it throws.
				closeFTPClient(ftpClient);
			}
		} else {
			LOGGER.info("FTP was skipped due to safemode configuration");
		}

		return true;
	}

	@Override
	public com.mivirel.reporting.schedule.enums.DeliveryType getType() {
		return com.mivirel.reporting.schedule.enums.DeliveryType.FTP;
	}


	/**
	 * Logout and disconnect are tried separately so a failed logout still disconnects; errors are
	 * only logged, so cleanup in a finally block never replaces an exception already being thrown.
	 */
	private void closeFTPClient(FTPClient ftpClient) {
		if (ftpClient != null) {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
				}
			} catch (IOException ex) {
				LOGGER.error("Error occured while logout ", ex);
			}
			try {
				if (ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				LOGGER.error("Error occured while disconnecting ", ex);
			}

		}
	}

	private FTPClient getFTPClient(DeliveryOptionContext deliveryOption) throws IOException, DeliveryException {

		LOGGER.info("FTP Server Name        : [{}]", deliveryOption.getServername());
		LOGGER.info("FTP Server Port        : [{}]", deliveryOption.getPort());
		LOGGER.info("FTP Server UserName    : [{}]", deliveryOption.getUsername());

		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(deliveryOption.getServername(), deliveryOption.getPort());

		showServerReply(ftpClient);

		// A reply outside the 2xx range closes the client and throws an IOException with no
		// message, which deliverFile reports as an IO delivery failure.
		int replyCode = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(replyCode)) {
			LOGGER.error("Operation failed. Server reply code: {}", replyCode);
			closeFTPClient(ftpClient);
			throw new IOException();
		} else {
			LOGGER.info("FTP has been connected successfully");
		}

		// A failed login throws DeliveryException rather than IOException, so it reaches the
		// caller with its own message.
		boolean success = ftpClient.login(deliveryOption.getUsername(), deliveryOption.getPassword());
		showServerReply(ftpClient);
		if (!success) {
			closeFTPClient(ftpClient);
			throw new DeliveryException("Ftp Login failed, check credentials");
		}
		else {
			LOGGER.info("FTP logged in successfully");	
		}
		
		// Set the transfer mode.
		ftpClient.enterLocalPassiveMode();
		// Binary type keeps the report bytes unchanged; the library's default ASCII type may
		// rewrite line endings.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

		return ftpClient;
	}

	/**
	 * Display the reply strings from the FTP server.
	 * @param ftpClient
	 */
	private static void showServerReply(FTPClient ftpClient){
		// A null or empty reply list logs nothing.
		String[] replies = ftpClient.getReplyStrings();

		if (replies != null && replies.length > 0) {
			for (String aReply : replies) {
				LOGGER.info("SERVER: {}", aReply);
			}
		}
	}
}
