/*
 * Uploads a local report file to a remote server over SFTP as the SFTP delivery type, and runs the
 * same upload as a connection test. deliverFile checks the safe-mode switch, opens the local file,
 * gets a password-authenticated session from getFtpSession, opens an sftp channel, changes into
 * the remote directory and puts the file under the configured name. The finally block then tears
 * down channel and session, and any failure is rethrown as DeliveryException, which testDelivery
 * turns into TestDeliveryException.
 */
package com.mivirel.reporting.schedule.service.delivery.impl;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.SchedulerDelivery;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.services.SafeModeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SFTPDeliveryImpl implements SchedulerDelivery {

	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPDeliveryImpl.class);

	@Autowired
	private SafeModeService safeModeService;
	
	/**
	 * The test is a real upload: it runs deliverFile in full, so a passing test leaves the file on
	 * the server, and when safe mode disables SFTP it returns true without connecting.
	 */
	@Override
	public boolean testDelivery(DeliveryOptionContext deliveryOptionContext) throws TestDeliveryException {

		LOGGER.info("Testing SFTP connection for FTP name : {} ", deliveryOptionContext.getName());

        try {
        	
        	deliverFile(deliveryOptionContext);
        	
            return true;
        } catch (DeliveryException e) {
            throw new TestDeliveryException(e.getMessage(), e);
        }
	}

	/**
	 * Returns true both after an upload and when safe mode skips it; it never returns false, so
	 * failure shows only as DeliveryException.
	 */
	@Override
	public boolean deliverFile(DeliveryOptionContext deliveryOptionContext) throws DeliveryException {

		if (safeModeService.isFTPEnabled()) {
			
			LOGGER.info("Secure FTP Transfer of File has started");
			FtpDeliveryOptionContext ftpDeliveryOptionContext = deliveryOptionContext.getFtpDeliveryOptionContext();
			//FTP File Path
			String outputFilePath  = ftpDeliveryOptionContext.getOutputFilePath();
			//FTP File Name 
			String fileName        = ftpDeliveryOptionContext.getFileName();
			//FTP Server Info
			String hostname        = deliveryOptionContext.getServername(); 
			String remoteDirectory = deliveryOptionContext.getRemotedirectory();

			LOGGER.info("Secure FTP Server Path : [{}]", remoteDirectory);
			LOGGER.info("Secure FTP File Path : [{}]", outputFilePath);
			LOGGER.info("Secure FTP File Name : [{}]", fileName);



			Session session = null;
			Channel channel = null;
			ChannelSftp channelSftp = null;

			LOGGER.debug("Secure FTP Server :preparing the host information for sftp.");

			File file = new File(outputFilePath);
			// The local file is opened before any network work, so a missing file fails as
			// FileNotFoundException without creating a session; the stream is closed before the
			// catch and finally blocks run.
			try (FileInputStream src = new FileInputStream(file)) {

				session = getFtpSession(deliveryOptionContext);

				LOGGER.debug("Secure FTP Server :Host {} is connected.",hostname);

				channel = session.openChannel("sftp");
				channel.connect();

				LOGGER.debug("Secure FTP Server :sftp channel opened and connected.");

				channelSftp = (ChannelSftp) channel;
				// put gets only the bare file name and writes relative to the current remote
				// directory, so cd must come first; a missing directory surfaces as SftpException.
				channelSftp.cd(remoteDirectory);
				channelSftp.put(src, fileName); 

				LOGGER.debug("Secure FTP Server :File transfered successfully to host , File->{}", remoteDirectory);

			} catch (JSchException e) {
				throw new DeliveryException("JSchException => "+ e.getMessage(), e);
			} catch (SftpException e) {
				throw new DeliveryException("SftpException => "+ e.getMessage(), e);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, because Java rejects a subclass
				// catch placed after its superclass.
				throw new DeliveryException("FileNotFoundException => "+ e.getMessage(), e);
			} catch (IOException e) {
				throw new DeliveryException("IOException => "+ e.getMessage(), e);
			} finally {
				// Each handle is null-checked because a failure can come before it is assigned,
				// for example a failed session connect leaves both channel variables null;
				// teardown goes channel first, then session.
				if (channelSftp != null) {
					channelSftp.exit();
				}
				LOGGER.debug("Secure FTP Server :sftp Channel exited.");
				if (channel != null) {
					channel.disconnect();
				}
				LOGGER.debug("Secure FTP Server :Channel disconnected.");
				if (session != null) {
					session.disconnect();
				}
				LOGGER.debug("Secure FTP Server :Host Session disconnected.");
			}
			
		} else {
			LOGGER.info("SFTP was skipped due to safemode configuration");
		}
		
		return true;
	}

	private Session getFtpSession(DeliveryOptionContext deliveryOption) throws JSchException {
		//Set connection properties for FTP connection.
		LOGGER.debug("Started creating SFTP session");
		LOGGER.info("Testing FTP connection for FTP name : {} ", deliveryOption.getName());
        LOGGER.info("FTP Server Name        : [{}]", deliveryOption.getServername());
        LOGGER.info("FTP Server Port        : [{}]", deliveryOption.getPort());
        LOGGER.info("FTP Server UserName    : [{}]", deliveryOption.getUsername());
        
		String username          = deliveryOption.getUsername();
		String hostname          = deliveryOption.getServername(); 
		String password          = deliveryOption.getPassword();
		int ftpPort = deliveryOption.getPort();
		
		JSch jsch = new JSch();
		// Host keys come only from known_hosts in the user's home .ssh directory, loaded only when
		// that file exists.
		File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		if (knownHosts.isFile()) {
			jsch.setKnownHosts(knownHosts.getAbsolutePath());
		}
		Session session = jsch.getSession(username, hostname, ftpPort);
		session.setPassword(password);
		Properties config = new Properties(); 
		// With strict checking, JSch refuses a host whose key is not among the loaded known hosts,
		// so connect throws JSchException for it, and for every host when no known_hosts file was
		// found.
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		session.connect();
		LOGGER.debug("SFTP session connected");
		return session;
	}

	@Override
	public DeliveryType getType() {
		return DeliveryType.SFTP;
	}

}
