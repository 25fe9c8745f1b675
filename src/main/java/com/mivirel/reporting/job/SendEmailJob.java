/*
 * Runs one e-mail delivery as a Quartz job. It marks the process as running, records where its log
 * file goes, builds a mail message and email properties from the merged job data, picks a delivery
 * option, and hands everything to the delivery service. Recipients arrive as semicolon-separated
 * strings, and the job data also carries an optional delivery id, template, tokens, attachment
 * settings, output type and delivery config. Any exception inside the sending block is rethrown as
 * a JobExecutionException with the cause attached.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.OrbitSchedulerDeliveryService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.email.EmailCustomPropertiesDTO;
import com.mivirel.reporting.schedule.service.delivery.email.EmailDeliveryOptionContext;
import com.mivirel.reporting.schedule.vo.DeliveryConfig;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Component;

/**
 * Quartz job that sends an e-mail delivery for a process.
 *
 */
@Component
public class SendEmailJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(SendEmailJob.class);

	@Autowired
	private ProcessService processService;

	@Autowired
	private ReportingProperties reportingProperties;
	
	@Autowired
	private OrbitSchedulerDeliveryService orbitSchedulerDeliveryService;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started SendEmailJob. Job key=>{} and processId=>{}", context.getJobDetail().getKey(), processId);
		// setToRunningState returns the process entity, which is then given its log path and
		// saved.
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		logger.info("Job status changed to RUNNING.");
		// The path is the configured log location followed directly by the process id and ".log",
		// so location "/logs/" and id 42 give "/logs/42.log". No separator is inserted, so the
		// location must end with one.
		String logFilePath = new StringBuilder(reportingProperties.getOrbLogLocation()).append(processId.toString())
				.append(".log").toString();
		process.setLogFilePath(logFilePath);
		processService.saveOrbitProcess(process);
		logger.info("Log file path is updated to =>{}", logFilePath);
		String attachmentPath = dataMap.getString("attachmentPath");
		boolean inline = dataMap.getBoolean("inline");
		// -1 means no explicit delivery option, which selects the default EMAIL option further
		// down.
		Long deliveryId = -1L;
		// The id may be stored as Integer or Long, and both become a Long. Any other type leaves
		// -1.
		if(dataMap.containsKey("deliveryId") && dataMap.get("deliveryId") != null) {
			Object delId = dataMap.get("deliveryId");
			if (delId instanceof Integer) {
				deliveryId = Long.valueOf(((Integer) delId).intValue());
			}else if(delId instanceof Long) {
				deliveryId = (Long) delId;
			}
		}
		logger.info("attachmentPath=>{}", attachmentPath);
		logger.info("inline=>{}", inline);
		SimpleMailMessage emailTemplate = new SimpleMailMessage();
		// Each list is split on semicolons, so "a@x;b@x" gives two recipients. A missing key
		// leaves that field null on the message.
		String[] toEmail = dataMap.getString("toEmail")!=null? dataMap.getString("toEmail").split(";"):null;
		String[] ccEmail = dataMap.getString("ccEmail") != null? dataMap.getString("ccEmail").split(";"):null;
		String[] bccEmail = dataMap.getString("bccEmail") != null? dataMap.getString("bccEmail").split(";"):null;
		emailTemplate.setTo(toEmail);
		emailTemplate.setCc(ccEmail);
		emailTemplate.setBcc(bccEmail);

		try {
			@SuppressWarnings("unchecked")
			Map<String, String> tokens = (HashMap<String, String>) dataMap.get("tokens");
			logger.info("emailTemplate=>{}", dataMap.getString("emailTemplate"));
			logger.info("attachmentPath=>{}", attachmentPath);
			logger.info("inline=>{}", inline);
			DeliveryOption deliveryOption = null;
			// A positive id loads that option. Zero or a negative id falls back to the default
			// EMAIL option.
			if(deliveryId > 0) {
				 deliveryOption = orbitSchedulerDeliveryService.getOne(deliveryId);
			}else {
				deliveryOption = orbitSchedulerDeliveryService.findByDeliveryTypeAndDefault(DeliveryType.EMAIL);
				
			}
			// When no option is found, a bare EMAIL option is used and no sender is set. Otherwise
			// the option's server alias becomes the From address.
			if(deliveryOption == null) {
				deliveryOption = new DeliveryOption();
				deliveryOption.setDeliveryType(DeliveryType.EMAIL);
				
			}else {
				emailTemplate.setFrom(deliveryOption.getServeralias());
			}
			DeliveryConfig deliveryConfig = null;
			// The config is passed on only when the stored value is a DeliveryConfig. Otherwise
			// sendEmail receives null.
			if(dataMap.containsKey("deliveryConfig") && dataMap.get("deliveryConfig") != null
					&& dataMap.get("deliveryConfig") instanceof DeliveryConfig) {
				deliveryConfig = (DeliveryConfig) dataMap.get("deliveryConfig");
			}
			String outputType = dataMap.getString("outputType");
			EmailCustomPropertiesDTO emailCustomPropertiesDTO = new EmailCustomPropertiesDTO();
			emailCustomPropertiesDTO.setArgs(tokens);
			emailCustomPropertiesDTO.setAttachmentPath(attachmentPath);
			emailCustomPropertiesDTO.setInlineFlag(inline);
			emailCustomPropertiesDTO.setPublishModel((PublishModel) dataMap.get("publishModel"));
			emailCustomPropertiesDTO.setTemplate(dataMap.getString("emailTemplate"));
			
			EmailDeliveryOptionContext emailDeliveryOptionContext = new EmailDeliveryOptionContext();
			emailDeliveryOptionContext.setEmailCustomPropertiesDTO(emailCustomPropertiesDTO);
			emailDeliveryOptionContext.setSimpleMailMessage(emailTemplate);
			// The builder joins the chosen option with the email-specific context, and sendEmail
			// receives it together with the output type and config.
			DeliveryOptionContext deliverOptionContext = new DeliveryOptionContext.DeliveryOptionContextBuilder(deliveryOption).setEmailDeliveryOptionContext(emailDeliveryOptionContext).build();
			orbitSchedulerDeliveryService.sendEmail(deliverOptionContext, outputType, deliveryConfig);
			logger.info("Mail sent successfully");
		} catch (Exception e) {
			throw new JobExecutionException("Error when sending mail.", e);
		}
	}

}
