package com.mivirel.reporting.collaboration.util;

import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.domain.security.User;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Static Utilities apis for reading file contents from disk, creating collaboration user and more
 * utility apis can be added if an when we found there is redundant logic is being used in multiple
 * places in the code
 *
 */
public abstract class CollaborationCommonUtils {

  /**
   * Keys mix MIME types and bare file extensions, so callers may pass either. All keys are lower
   * case to match the lower-cased lookup below.
   */
  static Map<String, String> map = new HashMap<String, String>();

  static {

    map.put("application/msword", "doc.svg");
    map.put("docx", "doc.svg");
    map.put("doc", "doc.svg");
    map.put("odt", "doc.svg");

    map.put("application/pdf", "pdf.svg");
    map.put("pdf", "pdf.svg");

    map.put("application/mspowerpoint", "ppt.svg");
    map.put("ppt", "ppt.svg");
    map.put("pptx", "ppt.svg");
    map.put("application/vnd.ms-powerpoint", "ppt.svg");


    map.put("application/plain", "txt.svg");
    map.put("txt", "txt.svg");
    map.put("text/plain", "txt.svg");


    map.put("application/excel", "xls.svg");
    map.put("xls", "xls.svg");
    map.put("xlsx", "xls.svg");
    map.put("application/vnd.ms-excel", "xls.svg");

    map.put("png", "img.svg");
    map.put("jpg", "img.svg");
    map.put("jpeg", "img.svg");
    map.put("gif", "img.svg");
    map.put("bmp", "img.svg");
    map.put("svg", "img.svg");

    map.put("annotation", "annotation.svg");


  }

  private CollaborationCommonUtils() {}

  /**
   * Build and return {@link CollaborationUser} for the corresponding user and status
   * 
   * @param user
   * @param status
   * @return collaborationUser
   */
  public static CollaborationUser buildCollabUser(User user, final boolean status) {
    // No user gives no collaboration user, so callers must handle null.
    if (user == null) {
      return null;
    }
    CollaborationUser collaborationUser = new CollaborationUser();
    collaborationUser.setUser(user);
    collaborationUser.setStatus(status);
    return collaborationUser;
  }

  public static byte[] readBytesFromFile(String filePath) throws IOException {

    Path path = Paths.get(filePath);
    // Loads the whole file into memory; a missing or unreadable file raises IOException.
    byte[] fileInBytes = Files.readAllBytes(path);

    return fileInBytes;
  }


  public static String getIconClass(final String contentType) {
    String iconVal;
    if (contentType != null) {
      // Lookup is case-insensitive because the input is lower-cased; null or unknown types fall
      // back to the generic file icon.
      if (!map.containsKey(contentType.toLowerCase()))
        return "file.svg";

      iconVal = map.get(contentType.toLowerCase());
    } else {
      return "file.svg";
    }


    return iconVal;

  }

}
