/*
 * Checks the file attached to a create-external-plugin request and records any problem against the
 * request's "file" field as a message code. The request is rejected in one of three ways. A null
 * file gets the max-size code. A file with no content gets the required code. A non-empty file on
 * a plugin-type upload whose name does not end in a zip extension gets the invalid-type code. At
 * most one code is recorded for each call.
 */
package com.mivirel.reporting.externalplugin.validator;

import com.mivirel.reporting.externalplugin.controller.request.CreateExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.enums.UploadPostTypeEnum;

import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

/**
 * ExternalPluginFileUploadValidator contains logic to validate the uploaded external plugin file.
 * Rejects missing or empty files and, for plugin uploads, files that are not zip archives.
 */
@Component
public class ExternalPluginFileUploadValidator implements Validator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalPluginFileUploadValidator.class);

    /**
     * Extensions are stored without the dot and compared ignoring case, so "plugin.ZIP" gives
     * "ZIP" and passes.
     */
    private static final String[] ALLOWED_FILE_TYPES = { "zip" };

    /**
     * Checks if given command can be validated by this validator
     */
    @Override
    public boolean supports(Class<?> clazz) {
        // Only the request DTO and its subclasses are accepted, so validate can cast its target
        // without a check.
        return CreateExternalPluginRequestDTO.class.isAssignableFrom(clazz);
    }

    /**
     * Method to validate the given command object and update errors Object if any.
     */
    @Override
    public void validate(Object target, Errors errors) {

        final String fieldName = "file";
        CreateExternalPluginRequestDTO externalPluginRequestDTO = (CreateExternalPluginRequestDTO) target;
        MultipartFile file = externalPluginRequestDTO.getFile();
        if (file != null) {
            // The guard keeps the name and extension lookups from running when debug logging is
            // off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Document content type for validation is [{}] and file name is [{}]", externalPluginRequestDTO.getFile().getContentType(),
                        externalPluginRequestDTO.getFile().getOriginalFilename());

                LOGGER.debug("Document extention is [{}]",
                        FilenameUtils.getExtension(externalPluginRequestDTO.getFile().getOriginalFilename()));
            }
            // The emptiness check comes first, so an empty file is reported only as required and
            // never also as a wrong type.
            if (file.isEmpty()) {
                errors.rejectValue(
                        fieldName, "externalplugin.file.upload.required");
            } else if (externalPluginRequestDTO.getUploadPostType().value().equalsIgnoreCase(UploadPostTypeEnum.PLUGIN.name())
                    && !Arrays.stream(ALLOWED_FILE_TYPES).anyMatch(FilenameUtils.getExtension(
                            externalPluginRequestDTO.getFile().getOriginalFilename())::equalsIgnoreCase)) {

                // The extension rule applies only when the upload post type's value matches the
                // PLUGIN constant name, ignoring case. Other upload types accept any extension.
                // For example, "pack.tar.gz" yields "gz" and is rejected for a plugin upload.
                errors.rejectValue(
                        fieldName, "externalplugin.document.file.invalid.type");
            }
        } else {
            // The max-size code is used whenever no file was bound to the request.
            errors.rejectValue(
                    fieldName, "externalplugin.file.exceed.max.size");
        }
    }

}
