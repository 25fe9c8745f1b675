/*
 * Streams a plain-text download that joins every release notes file found in a releases directory
 * located relative to the classpath root. Files are read in case-insensitive reverse name order, a
 * file named NONAME.txt is left out, and each file's lines are followed by a separator line. A
 * failure reading one file is logged and that file's remaining lines are skipped. Any other
 * failure is logged and answered with status 500.
 */
package com.mivirel.reporting.web.controllers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/***
 * Controller class which exposes method (download release notes as a text file) 
 * to UI request. 
 *
 */


@Controller("ReleaseNotesController")
public class ReleaseNotesController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(ReleaseNotesController.class);
	
	String fileSeperator = "======================================================================================================================================================";
	
	@GetMapping("/web/secure/releaseNotesDownload")
	public void getNotes(HttpServletResponse response) {
		// The headers are set before any body is written, so the browser saves the response as a
		// file named ReleaseNotes.txt.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment;filename=" + "ReleaseNotes.txt".toString());
		
		try {
			String classPathLocation = ReleaseNotesController.class.getClassLoader().getResource("").getPath();
			// Cuts the classpath root path back to just after its third-from-last slash and
			// appends releases. For example, /app/WEB-INF/classes/ has its third-from-last slash
			// at index 4, giving /app/releases.
			String relaseFileLocation = classPathLocation.substring(0, StringUtils.lastOrdinalIndexOf(classPathLocation, "/", 3) + 1) + "releases";
			try {
				// Turns URL escapes from the resource path, such as %20, back into file-system
				// characters.
				relaseFileLocation = URLDecoder.decode(relaseFileLocation, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				logger.error("PATH  error : " + ex.getMessage());
			}
			
			
			File releaseDir = new File(relaseFileLocation);
			// Only regular files are listed, not subdirectories. If the directory does not exist,
			// listFiles returns null, the sort throws, and control lands in the outer catch.
			File[] releaseFiles = releaseDir.listFiles((java.io.FileFilter) FileFileFilter.FILE);
			Arrays.sort(releaseFiles, NameFileComparator.NAME_INSENSITIVE_REVERSE);
			StringBuilder notes = new StringBuilder("");
			for (File file : releaseFiles) {
				if(!file.getName().equals("NONAME.txt")){
					// Each line is rewritten with a CRLF ending whatever its original ending;
					// FileReader decodes with the platform default charset.
					try (BufferedReader br = new BufferedReader(new FileReader(file))) {
						String line;
						while ((line = br.readLine()) != null) {
							notes.append(line + "\r\n");
						}
					} catch (Exception ex) {
						logger.error("Error during appending data ",ex);
					}
					notes.append("\r\n" + fileSeperator + "\r\n");
				}
			}
			
			// The joined text is encoded with the platform default charset before it is copied to
			// the response.
			try  (ByteArrayInputStream finalNotesStream = new ByteArrayInputStream(notes.toString().getBytes())) {
				IOUtils.copy(finalNotesStream, response.getOutputStream());
			}catch(Exception e){
				logger.error("Error during copying file",e);
			}
			
			
			
		}catch (Exception e) {
			logger.error(this + "Error during getting Releases files", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
		logger.debug("Release Notes download completed");
	}

}
