/*
 * Validates the file attached to a snapshot creation request and records each rejection against
 * the file field with a message code. A missing or empty file is rejected. Otherwise the upload
 * post type decides the check. Snapshots must carry one of a fixed set of image content types.
 * Documents must have a filename extension from a fixed list. Both comparisons ignore case.
 */
package com.mivirel.reporting.collaboration.validator;

import com.mivirel.reporting.collaboration.controller.request.CreateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.enums.UploadPostTypeEnum;

import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

/**
 * Collaboration Upload file validator
 * 
 */

@Component
public class CollaborationFileUploadValidator implements Validator {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(CollaborationFileUploadValidator.class);

  /**
   * Compared with the MIME content type sent with the upload, not with the file name.
   */
  private static final String[] ALLOWED_IMAGE_FILE_TYPES =
      new String[] {"image/gif", "image/png", "image/jpeg", "image/svg+xml"};

  /**
   * Compared with the extension of the original file name, without the dot. For example,
   * report.PDF gives PDF, which matches pdf.
   */
  private static final String[] ALLOWED_FILE_TYPES = new String[] {"pdf", "csv", "doc", "docx",
      "ppt", "pptx", "txt", "xls", "xlsx", "jpeg", "jpg", "png", "gif"};

  /**
   * This Validator validates just CreateSnapshotRequestDTO instances
   */
  @Override
  public boolean supports(Class<?> clazz) {
    return CreateSnapshotRequestDTO.class.isAssignableFrom(clazz);
  }

  /**
   * validate {@link MultipartFile} file upload, file types and size.
   * 
   * @param target request Object
   * @param errors {@link Errors}
   */
  @Override
  public void validate(Object target, Errors errors) {
    final String fieldName = "file";
    CreateSnapshotRequestDTO snapshotRequestDTO = (CreateSnapshotRequestDTO) target;
    MultipartFile file = snapshotRequestDTO.getFile();
    if (file != null) {
      // The guard means the extension is computed only when debug logging is on.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Document content type for validation is [{}] and file name is [{}]",
            snapshotRequestDTO.getFile().getContentType(),
            snapshotRequestDTO.getFile().getOriginalFilename());
        LOGGER.debug("Document extention is [{}]",
            FilenameUtils.getExtension(snapshotRequestDTO.getFile().getOriginalFilename()));
      }
      // A post type other than SNAPSHOT or DOCUMENT gets no type check. The type's value is
      // compared with the enum constant name, ignoring case.
      if (file.isEmpty()) {
        errors.rejectValue(fieldName, "collaboration.file.upload.required");
      } else if (snapshotRequestDTO.getUploadPostType().value()
          .equalsIgnoreCase(UploadPostTypeEnum.SNAPSHOT.name())) {
        if (!Arrays.stream(ALLOWED_IMAGE_FILE_TYPES)
            .anyMatch(file.getContentType()::equalsIgnoreCase)) {
          errors.rejectValue(fieldName, "collaboration.snapshot.file.invalid.type");
        }
      } else if (snapshotRequestDTO.getUploadPostType().value()
          .equalsIgnoreCase(UploadPostTypeEnum.DOCUMENT.name())) {

        // A name with no extension gives an empty string, which matches no entry, so the file is
        // rejected.
        if (!Arrays.stream(ALLOWED_FILE_TYPES).anyMatch(
            FilenameUtils.getExtension(snapshotRequestDTO.getFile().getOriginalFilename())::equalsIgnoreCase)) {
          errors.rejectValue(fieldName, "collaboration.document.file.invalid.type");
        }
      }

    } else {
      // A missing file uses the max-size message code, unlike the required code used for an empty
      // file.
      errors.rejectValue(fieldName, "collaboration.file.exceed.max.size");
    }

  }

}
