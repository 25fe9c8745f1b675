/*
 * Sends a scheduled report by email as the email delivery type. deliverFile starts from the
 * context's SimpleMailMessage and custom properties and picks a mail sender through
 * getJavaMailSender. Safe mode, preferences and the argument map then override sender, recipients
 * and subject, and the argument map fills {key} placeholders in the template body. The MIME
 * message takes one of two shapes: an HTML body with an inline logo and a file attachment, or, for
 * inline reports other than zip, a hand-built multipart holding the body, the HTML read by
 * getHTMLContent and inline images. Sending happens only when safe mode allows email, and mail
 * errors are rethrown as DeliveryException.
 */
package com.mivirel.reporting.schedule.service.delivery.impl;

import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.SchedulerDelivery;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.email.EmailCustomPropertiesDTO;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.services.SafeModeService;
import com.mivirel.reporting.web.util.OrbitPreferences;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service("orbitMailSender")
public class OrbitMailSender implements SchedulerDelivery {

	private final static Logger logger = LoggerFactory.getLogger(OrbitMailSender.class);

	@Autowired
	private JavaMailSenderImpl  javaMailSender;

	/**
	 * Supplies the bytes embedded as the inline part with content ID "orbitLogo".
	 */
	@Autowired
	private ResourceLoader orbitLogo;

	/**
	 * Reads the email template; its path is set on it for each delivery just before reading.
	 */
	@Autowired
	private ResourceLoader resourceLoader;
	
	@Autowired
	private SafeModeService safeModeService;

	@Override
	public boolean testDelivery(DeliveryOptionContext deliveryOptionContext)  throws TestDeliveryException {	
		try { 
			// A test sends a real message through the same path as a scheduled delivery.
			return deliverFile(deliveryOptionContext);
			
		} catch (DeliveryException e) {
			throw new TestDeliveryException(e);
		}
	}

	@Override
	public boolean deliverFile(DeliveryOptionContext deliveryOptionContext) throws DeliveryException {
		try {
			EmailCustomPropertiesDTO emailCustomPropertiesDTO = deliveryOptionContext.getEmailDeliveryOptionContext().getEmailCustomPropertiesDTO();
			SimpleMailMessage emailTemplate = deliveryOptionContext.getEmailDeliveryOptionContext().getSimpleMailMessage();
			// A context that names its own server gets a per-call sender; otherwise the shared
			// injected one is used.
			JavaMailSenderImpl javaMailSenderImpl =  getJavaMailSender(deliveryOptionContext);

			boolean inlineFlag = emailCustomPropertiesDTO.isInlineFlag();
			String fromEmail = emailTemplate.getFrom();
			String[] toEmail = emailTemplate.getTo();
			String[] ccEmail = emailTemplate.getCc();
			String[] bccEmail = emailTemplate.getBcc();
			String emailSubject = emailTemplate.getSubject();

			String attachmentPath = emailCustomPropertiesDTO.getAttachmentPath();
			PublishModel publishModel = emailCustomPropertiesDTO.getPublishModel();
			Map<String, String> args = emailCustomPropertiesDTO.getArgs();
			String templateFile = emailCustomPropertiesDTO.getTemplate();

			// Safe-mode override sends every copy to one address: to, cc and bcc all become that
			// single address, and the argument map below cannot change them.
			if (safeModeService.isOverrideEmailEnabled()) {
				String overrideEmail = safeModeService.getOverrideEmail();
				toEmail = new String[] { overrideEmail };
				ccEmail = new String[] { overrideEmail };
				bccEmail = new String[] { overrideEmail };
			}

			// A blank sender on the template falls back to the SUPPORT_EMAIL preference.
			String fromAddress = OrbitPreferences.getPreference("SUPPORT_EMAIL");
			if (StringUtils.isBlank(fromEmail)) {
				fromEmail = fromAddress;
			}

			// The prefix is prepended here, but a non-blank emailSubject or title argument below
			// replaces the whole subject, prefix included.
			String subjectPrefix = OrbitPreferences.getPreference("EMAIL_SUBJECT_PREFIX");
			if (StringUtils.isNotBlank(subjectPrefix)) {
				emailSubject = subjectPrefix + emailSubject;
			}
			String emailBody = "";
			// With no template the body stays empty, so placeholder replacement below has nothing
			// to change.
			if (StringUtils.isNotBlank(templateFile)) {
				resourceLoader.setFilePath(templateFile);
				emailBody = resourceLoader.getResourceAsString();
			}

			logger.debug("Tokens");

			// The alias preference wins; a fromText argument is used only when the preference is
			// blank.
			String fromText = OrbitPreferences.getPreference("EMAIL_DEFAULT_FROM_ALIAS");
			if (args != null && args.size() > 0) {
				if (StringUtils.isBlank(fromText) && StringUtils.isNotBlank(args.get("fromText"))) {
					fromText = args.get("fromText");
				}
				// emailSubject takes precedence over title; blank values of either leave the
				// subject as built above.
				if (args.containsKey("emailSubject") && StringUtils.isNotBlank(args.get("emailSubject"))) {
					emailSubject = args.get("emailSubject");
				} else if (args.containsKey("title") && StringUtils.isNotBlank(args.get("title"))) {
					emailSubject = args.get("title");
				}
				for (Map.Entry<String, String> entry : args.entrySet()) {
					logger.debug("{}=>{}", entry.getKey(), entry.getValue());
					// Each non-null argument fills every occurrence of its placeholder: with body
					// "Report for {period}" and period=Q3 the body becomes "Report for Q3".
					if (entry.getValue() != null) {
						emailBody = emailBody.replace("{" + entry.getKey() + "}", entry.getValue());
					}
					// The value replaces the recipients as a whole: two addresses joined by ";"
					// give a two-element array, and spaces around the separator are kept. The
					// override check keeps safe-mode recipients intact.
					if (entry.getKey().equals("toEmail") && entry.getValue() != null
							&& !safeModeService.isOverrideEmailEnabled()) {
						String[] toEmailList = entry.getValue().split(";");
						toEmail = toEmailList;
						String string = Arrays.toString(toEmail);
						logger.debug("Updated To-Email in ObitMailSender {}", string);
					}
					if (entry.getKey().equals("ccEmail") && entry.getValue() != null
							&& !safeModeService.isOverrideEmailEnabled()) {
						String[] ccEmailList = entry.getValue().split(";");
						ccEmail = ccEmailList;
						String string = Arrays.toString(ccEmail);
						logger.debug("Updated CC-Email in ObitMailSender {}", string);
					}
					if (entry.getKey().equals("bccEmail") && entry.getValue() != null
							&& !safeModeService.isOverrideEmailEnabled()) {
						String[] bcEmailList = entry.getValue().split(";");
						bccEmail = bcEmailList;
						String string = Arrays.toString(bccEmail);
						logger.debug("Updated BCC-Email in ObitMailSender {}", string);
					}
				}
			}

			MimeMessage mimeMessage = javaMailSenderImpl.createMimeMessage();
			// use the true flag to indicate you need a multipart message
			MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "utf-8");

			// A null alias sets the bare address; a non-null alias becomes the display name, which
			// is why UnsupportedEncodingException is caught below.
			if (fromText != null) {
				helper.setFrom(fromEmail, fromText);
				logger.debug("fromText=>{}", fromText);
			} else {
				helper.setFrom(fromEmail);
			}
			// Null or empty recipient arrays are skipped rather than set.
			if (toEmail!=null && toEmail.length>0) {
				helper.setTo(toEmail);
			}

			if (ccEmail!=null && ccEmail.length>0) {
				helper.setCc(ccEmail);
			}
			if (bccEmail!=null && bccEmail.length>0) {
				helper.setBcc(bccEmail);
			}
			helper.setSubject(emailSubject);

			// The inline flag picks the layout; a zip attachment gets the same body, logo and
			// attachment layout as non-inline mail.
			if (inlineFlag) {
				String extension = FilenameUtils.getExtension(attachmentPath);
				if (extension.equalsIgnoreCase("zip")) {
					helper.setText(emailBody, true);
					// A logo that cannot be read is logged and left out, and the mail still goes.
					try( InputStream inputStream = orbitLogo.getResource();) {
						InputStreamSource imageSource = new ByteArrayResource(IOUtils.toByteArray(inputStream));
						helper.addInline("orbitLogo", imageSource, "image/png");
						logger.debug("Orbit log attached.");						
					} catch (Exception e) {
						logger.error("***********Error when attaching logo=>", e);
					}
					if (attachmentPath != null) {
						FileSystemResource file = new FileSystemResource(attachmentPath);
						// The attachment takes the DTO's attachment name, not the file's own name.
						helper.addAttachment(emailCustomPropertiesDTO.getAttachmentName(), file);
					}
				} else {
					// Otherwise the attachment file is itself HTML and becomes a second body part;
					// a read failure aborts the delivery.
					String inlineImageHtmlTemplate = getHTMLContent(attachmentPath);

					MimeBodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(inlineImageHtmlTemplate, "text/html;charset=UTF-8");
					MimeBodyPart messageBodyPart2 = new MimeBodyPart();
					messageBodyPart2.setContent(emailBody, "text/html");

					// Once set on mimeMessage, this hand-built multipart replaces the one the
					// helper created, while headers set through the helper stay. Part order is
					// template body, attached HTML, then images.
					Multipart multipart = new MimeMultipart();
					multipart.addBodyPart(messageBodyPart2);
					multipart.addBodyPart(messageBodyPart);

					if (publishModel != null) {
						if (publishModel instanceof DashboardModel) {
							DashboardModel obj = (DashboardModel) publishModel;
							for (PublishModel part : obj.getParts()) {
								// Only image parts are attached; a table part is written into the
								// HTML itself.
								if (!(part instanceof ImageModel)) {
									continue;
								}
								ImageModel imageModel = (ImageModel) part;
								logger.debug("Inline imageId=>{}, imageUrl=>{}", imageModel.getImageId(),
										imageModel.getImageUrl());
								MimeBodyPart imagePart = new MimeBodyPart();
								// The Content-ID lets HTML in the message show the image through a
								// cid: reference to its id.
								imagePart.setHeader("Content-ID", "<" + imageModel.getImageId() + ">");
								imagePart.setDisposition(MimeBodyPart.INLINE);
								try {
									imagePart.attachFile(imageModel.getImageUrl());
								} catch (IOException ex) {
									logger.trace("Exception occurred", ex);
								}
								multipart.addBodyPart(imagePart);
							}
							mimeMessage.setContent(multipart);
						} else if (publishModel instanceof ImageModel) {
							// A lone image model gets one inline part with the same Content-ID
							// scheme.
							ImageModel imageModel = (ImageModel) publishModel;
							logger.debug("Inline imageId=>{}, imageUrl=>{}", imageModel.getImageId(),
									imageModel.getImageUrl());
							MimeBodyPart imagePart = new MimeBodyPart();
							imagePart.setHeader("Content-ID", "<" + imageModel.getImageId() + ">");
							imagePart.setDisposition(MimeBodyPart.INLINE);
							try {
								imagePart.attachFile(imageModel.getImageUrl());
							} catch (IOException ex) {
								logger.trace("Exception occurred", ex);
							}
							multipart.addBodyPart(imagePart);
							mimeMessage.setContent(multipart);
						}
					} else {
						mimeMessage.setContent(multipart);
					}
				}
			} else {
				// Non-inline mail: HTML body through the helper, logo under content ID
				// "orbitLogo", and the report file as an attachment when a path is given.
				helper.setText(emailBody, true);
				try (InputStream inputStream = orbitLogo.getResource();) {
					InputStreamSource imageSource = new ByteArrayResource(
							IOUtils.toByteArray(inputStream));
					helper.addInline("orbitLogo", imageSource, "image/png");
					logger.debug("Orbit log attached.");
				} catch (Exception e) {
					logger.error("***********Error when attaching logo=>", e);
				}
				if (attachmentPath != null) {
					FileSystemResource file = new FileSystemResource(attachmentPath);
					helper.addAttachment(emailCustomPropertiesDTO.getAttachmentName(), file);
				}
			}
			// With email off in safe mode the message is fully built but not sent, and the method
			// still returns true.
			if(safeModeService.isEmailEnabled()) {
				javaMailSenderImpl.send(mimeMessage);	
			}else {
				logger.info("Email was skipped due to safemode configuration");
			}
			
			logger.debug("Mail sent successfully.");
			
			return true;
		} catch (FileNotFoundException e) {
			// Each checked failure becomes a DeliveryException whose message names the original
			// exception type.
			throw new DeliveryException("FileNotFoundException => " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new DeliveryException("MessagingException => " + e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new DeliveryException("UnsupportedEncodingException => " + e.getMessage(), e);
		}
	}

	@Override
	public DeliveryType getType() {
		return DeliveryType.EMAIL;
	}

	/**
	 * Lines are joined without line breaks. A read failure is logged and thrown as a
	 * DeliveryException, so the mail is not sent without the content.
	 */
	private String getHTMLContent(String htmlPath) throws DeliveryException {

		String line = null;
		StringBuilder buffer = new StringBuilder();
		// The file is decoded as UTF-8 whatever the platform default is.
		try( BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(htmlPath), StandardCharsets.UTF_8));){
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			logger.error("IOException message", e);
			throw new DeliveryException("IOException => " + e.getMessage(), e);
		}
		return buffer.toString();
	}

	private JavaMailSenderImpl getJavaMailSender(DeliveryOptionContext deliveryOptionContext) {

		// A null context or blank server name falls back to the shared injected sender, which this
		// method never modifies.
		if (deliveryOptionContext == null || StringUtils.isBlank(deliveryOptionContext.getServername())) {
			return javaMailSender;
		} 

		// A fresh sender per call keeps one delivery's host and credentials from affecting
		// another.
		JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
		mailSender.setHost(deliveryOptionContext.getServername());
		mailSender.setPort(deliveryOptionContext.getPort());
		// The context's security value is used as the mail protocol name.
		mailSender.setProtocol(deliveryOptionContext.getSecurity()); 
		mailSender.setUsername(deliveryOptionContext.getUsername());
		mailSender.setPassword(deliveryOptionContext.getPassword());
		Map<String, String> properties = deliveryOptionContext.getProperties();
		// Extra JavaMail properties are copied only when present; otherwise the sender keeps its
		// defaults.
		if (properties != null && !properties.isEmpty()) {

			Properties props = new Properties();
			props.putAll(properties);
			mailSender.setJavaMailProperties(props);
		}
		return mailSender;
	}
}
