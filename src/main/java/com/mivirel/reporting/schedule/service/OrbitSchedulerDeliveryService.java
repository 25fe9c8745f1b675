/*
 * Looks up delivery options and hands delivery work to whichever implementation the delivery
 * factory returns for a built DeliveryOptionContext. transferFile and sendEmail first work out the
 * delivered file name from date, time and random-string flags. They then put that name into an FTP
 * or email context and call deliverFile. testEmail and testFtpConnection instead build a one-off
 * context and call testDelivery; the FTP test first writes a small file under the temporary files
 * directory so there is something to send. The plain lookups go straight to the delivery option
 * repository.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.dto.DeliveryOptionDTO;
import com.mivirel.reporting.repositories.DeliveryOptionRepository;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.DeliveryImplFactroy;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.UnknownDeliveryTypeException;
import com.mivirel.reporting.schedule.service.delivery.email.EmailCustomPropertiesDTO;
import com.mivirel.reporting.schedule.service.delivery.email.EmailDeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryContextBuildException;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.schedule.service.delivery.impl.FtpDeliveryOptionContext;
import com.mivirel.reporting.schedule.vo.DeliveryConfig;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Service;

@Service
public class OrbitSchedulerDeliveryService {

    private final Logger logger = LoggerFactory.getLogger(OrbitSchedulerDeliveryService.class);

    @Autowired
    private DeliveryOptionRepository deliveryOptionRepository;

    @Autowired
    private DeliveryImplFactroy deliveryImplFactroy;

    @Autowired
    private ReportingProperties reportingProperties;

    /**
     * Gives null rather than throwing when no option has this id.
     */
    public DeliveryOption getOne(Long deliveryId) {
        return deliveryOptionRepository.findById(deliveryId).orElse(null);
    }

    /**
     * An unknown id gives a null option, and that null is passed to the DTO constructor unchanged.
     */
    public DeliveryOptionDTO getDeliveryOptionDTO(Long deliveryId) {
        DeliveryOption deliveryOption = deliveryOptionRepository.findById(deliveryId).orElse(null);

        return new DeliveryOptionDTO(deliveryOption);
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe. Each call
     * reads the clock again, so a date and a time taken by two separate calls come from slightly
     * different instants.
     */
    private String getDate(){
        DateFormat df = new SimpleDateFormat("yyyyMMdd");

        return df.format(new Date());
    }

    private String getTime(){
        DateFormat df = new SimpleDateFormat("HHmmss");

        return df.format(new Date());
    }

    /**
     * The flags stored on the option are only defaults, since a non-null deliveryConfig replaces
     * them. fileName is the name the file gets at the destination, while outputFilePath stays the
     * local source that the context points at.
     */
    public boolean transferFile(DeliveryOption deliveryOption, String outputFilePath, String outputType, DeliveryConfig deliveryConfig) throws DeliveryException, UnknownDeliveryTypeException, DeliveryContextBuildException {

        DeliveryConfig deliveryOptionConfig = new DeliveryConfig(deliveryOption.getDateFlag(), deliveryOption.getTimeFlag(), deliveryOption.getStringFlag());

        String fileName = getFileNameFromDeliveryConfig(deliveryOptionConfig, outputFilePath, outputType, deliveryConfig);

        logger.info("Ftp Transfer of File : {} has started", fileName);
        logger.info("Ftp Delivery is Secured  : {}", deliveryOption.getSecured());

        FtpDeliveryOptionContext ftpContext = new FtpDeliveryOptionContext();
        ftpContext.setFileName(fileName);
        ftpContext.setOutputFilePath(outputFilePath);

        // The FTP part has to be set before build(), because the factory picks the implementation
        // from the finished context.
        DeliveryOptionContext deliverOptionContext = new DeliveryOptionContext.DeliveryOptionContextBuilder(deliveryOption).setFtpDeliveryOptionContext(ftpContext).build();

        return deliveryImplFactroy.getDeliveryImpl(deliverOptionContext).deliverFile(deliverOptionContext);
    }

    /**
     * The context must already hold an email part with custom properties, because the attachment
     * path is read from it. The computed name is written back into that same object, so the
     * caller's context is changed before delivery.
     */
    public boolean sendEmail(DeliveryOptionContext deliverOptionContext, String outputType, DeliveryConfig deliveryConfig) throws DeliveryException, UnknownDeliveryTypeException {
        DeliveryConfig deliveryOptionConfig = new DeliveryConfig(deliverOptionContext.getDateFlag(), deliverOptionContext.getTimeFlag(), deliverOptionContext.getStringFlag());

        String attachmentPath = deliverOptionContext.getEmailDeliveryOptionContext().getEmailCustomPropertiesDTO().getAttachmentPath();

        String fileName = getFileNameFromDeliveryConfig(deliveryOptionConfig, attachmentPath, outputType, deliveryConfig);
        deliverOptionContext.getEmailDeliveryOptionContext().getEmailCustomPropertiesDTO().setAttachmentName(fileName);

        return deliveryImplFactroy.getDeliveryImpl(deliverOptionContext).deliverFile(deliverOptionContext);
    }

    /**
     * Adds the chosen suffixes to the base name of the path. For "/tmp/sales.xlsx" with the date
     * and time flags on, the result is "sales_" + yyyyMMdd + "_" + HHmmss + ".xlsx". The random
     * flag would add "_" and five alphanumeric characters.
     */
    private String getFileNameFromDeliveryConfig(DeliveryConfig deliveryOptionConfig, String outputFilePath, String outputType, DeliveryConfig deliveryConfig) {

        String generatedFileName = "";
        String extension = FilenameUtils.getExtension(outputFilePath);//xlsx etc
        String baseName = FilenameUtils.getBaseName(outputFilePath);

        Boolean dateFlag = deliveryOptionConfig.getDateFlag();
        Boolean timeFlag = deliveryOptionConfig.getTimeFlag();
        Boolean stringFlag = deliveryOptionConfig.getStringFlag();

        // A non-null override replaces all three flags together, so a null flag in it turns that
        // suffix off even when the option enables it.
        if (deliveryConfig != null) {
            dateFlag = deliveryConfig.getDateFlag();
            timeFlag = deliveryConfig.getTimeFlag();
            stringFlag = deliveryConfig.getStringFlag();
        }

        // generatedFileName is still empty at this point, so this gives "_" followed by yyyyMMdd.
        // Each later suffix adds its own leading underscore.
        if (Boolean.TRUE.equals(dateFlag)) {
            generatedFileName = "_" + generatedFileName + getDate();
        }
        if (Boolean.TRUE.equals(timeFlag)) {
            generatedFileName = generatedFileName + "_" + getTime();
        }
        if (Boolean.TRUE.equals(stringFlag)) {
            generatedFileName = generatedFileName + "_" + RandomStringUtils.randomAlphanumeric(5);
        }
        // If the base name is blank, every generated suffix is dropped.
        if (StringUtils.isNotBlank(baseName) && StringUtils.isNotBlank(generatedFileName)) {
            baseName = baseName + generatedFileName;// file base name changes
        }

        String fileName;

        // The path's own extension is kept only when both the base name and the extension are
        // present; otherwise the output type supplies it.
        if (StringUtils.isNotBlank(baseName) && StringUtils.isNotBlank(extension)) {
            fileName = baseName + "." + extension;
        } else {
            // Lowercasing covers the whole name, not just the extension. For example, "Sales" with
            // output type "PDF" becomes "sales.pdf", and with "TEXT" it becomes "sales.txt".
            fileName = (baseName + "." + getExtension(outputType)).toLowerCase();
        }

        return fileName;
    }

    /**
     * Only "TEXT" is translated; any other output type is used as the extension exactly as given.
     */
    private String getExtension(String outputType) {
        if ("TEXT".equals(outputType)) {
            return "txt";
        }
        return outputType;
    }

    /**
     * Sends to toEmail from the option's server alias, with a fixed subject and the test_email
     * template. No attachment properties are set, and the result comes from testDelivery, not
     * deliverFile.
     */
    public boolean testEmail(DeliveryOption deliveryOption, String toEmail) throws DeliveryContextBuildException, TestDeliveryException, UnknownDeliveryTypeException {
        SimpleMailMessage emailTemplate = new SimpleMailMessage();

        emailTemplate.setTo(toEmail);
        emailTemplate.setSubject("Test Email from orbit!");
        emailTemplate.setFrom(deliveryOption.getServeralias());

        EmailCustomPropertiesDTO emailCustomPropertiesDTO = new EmailCustomPropertiesDTO();
        emailCustomPropertiesDTO.setTemplate("email_templates/test_email.html");

        EmailDeliveryOptionContext emailDeliveryOptionContext = new EmailDeliveryOptionContext();
        emailDeliveryOptionContext.setEmailCustomPropertiesDTO(emailCustomPropertiesDTO);
        emailDeliveryOptionContext.setSimpleMailMessage(emailTemplate);

        DeliveryOptionContext deliverOptionContext = new DeliveryOptionContext.DeliveryOptionContextBuilder(deliveryOption).setEmailDeliveryOptionContext(emailDeliveryOptionContext).build();

        return deliveryImplFactroy.getDeliveryImpl(deliverOptionContext).testDelivery(deliverOptionContext);
    }

    public boolean testFtpConnection(DeliveryOption deliveryOption) throws TestDeliveryException, UnknownDeliveryTypeException, DeliveryContextBuildException {
        // This changes the caller's DeliveryOption object itself before the context is built from
        // it. parseBoolean is true only for "true" in any letter case, so null or any other text
        // leaves the type as FTP.
        if (deliveryOption.getDeliveryType().equals(DeliveryType.FTP) && Boolean.parseBoolean(deliveryOption.getSecured())) {
            deliveryOption.setDeliveryType(DeliveryType.SFTP);
        }

        DeliveryOptionContext deliverOptionContext = new DeliveryOptionContext.DeliveryOptionContextBuilder(deliveryOption).setFtpDeliveryOptionContext(generateTestFTPContext()).build();

        return deliveryImplFactroy.getDeliveryImpl(deliverOptionContext).testDelivery(deliverOptionContext);
    }

    private FtpDeliveryOptionContext generateTestFTPContext() {
        // The name has one-second precision, so two tests in the same second share a name and
        // file.
        String fileName = "TestFTP_" + getDate() + "_" + getTime() + ".txt";
        // This is plain concatenation, so the configured directory must end with a separator for
        // the file to land inside it.
        String testFilePath = reportingProperties.getTemporaryFilesDirectory() + fileName;

        createTempFileForTesting(testFilePath);

        FtpDeliveryOptionContext ftpContext = new FtpDeliveryOptionContext();
        ftpContext.setFileName(fileName);
        ftpContext.setOutputFilePath(testFilePath);

        return ftpContext;
    }

    /**
     * Failures here are only logged, never thrown, so the connection test goes ahead whether or
     * not the file exists.
     */
    private void createTempFileForTesting(String testFilePath) {

        File file = new File(testFilePath);
        // An existing file with this name is reused as it is.
        if (!file.exists()) {
            try (FileWriter myWriter = new FileWriter(testFilePath)) {
                myWriter.write("This file is just to test FTP connection!");
                logger.info("Temp file is created to test FTP transfer => {}", testFilePath);
            } catch (IOException e) {
                logger.debug("Error creating test file to test FTP transfer => {}", e.getMessage());
                try {
                    // As a fallback after a failed write, an empty file is created so the test
                    // still has a file to upload.
                    boolean createNewFile = file.createNewFile();
                    if (Boolean.TRUE.equals(createNewFile)) {
                        logger.info("Temp file is created to test FTP transfer => {}", testFilePath);
                    }
                } catch (IOException e1) {
                    logger.error("Error creating test file to test FTP transfer", e1);
                }
            }
        }
    }

    public DeliveryOption findByDeliveryTypeAndDefault(DeliveryType deliveryType) {
        return deliveryOptionRepository.findByDeliveryTypeAndDefault(deliveryType);
    }
}
