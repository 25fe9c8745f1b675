/*
 * Web endpoints for a per-user file area: uploading single files, multiple files or zip archives,
 * listing, downloading and deleting them. The files live under the configured temporary folder, in
 * a directory named after the logged-in user's id. Every handler first builds that directory path
 * and passes it to storageService.init, because the storage service keeps its root per thread and
 * resolves all later calls against it. Ext Direct methods serve the ExtJS client and the mapped
 * paths serve plain HTTP. A separate upload hands a file to DataFileService for a table node
 * instead of the user area.
 */
package com.mivirel.reporting.dataset.files;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.DataFileService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.FileNameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.MvcUriComponentsBuilder;

@Controller("FilesController")
public class FilesController {
	private final Logger logger = LoggerFactory.getLogger(FilesController.class);
	@Autowired
	private FilesStorageService storageService;
	
	@Autowired
	private ReportingProperties properties;
	
	@Autowired
	private DataFileService dataFileService;

	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadFiles(@RequestParam("files") MultipartFile[] files) {
		// Files are saved one by one; if one fails, the loop stops and the whole request is
		// reported as failed, although files saved before it stay on disk.
		ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
		try {
			String rootDirectory = getUserDirectory();
			storageService.init(rootDirectory);
			logger.debug("Set user directory=>{}",rootDirectory);
			List<String> fileNames = new ArrayList<String>();
			Arrays.asList(files).stream().forEach(file ->{
				storageService.save(file);
				// For a zip upload, the message names only the archive, not the entries extracted
				// from it.
				fileNames.add(file.getOriginalFilename());
			});
			resp.addResultProperty("success", true);
			resp.addResultProperty("message", "Uploaded the file(s) successfully: " + fileNames);
			logger.debug("Uploaded files successfully. FileNames=>{}",fileNames);
		} catch (Exception e) {
			resp.addResultProperty("success", false);
			resp.addResultProperty("error", "Unable to upload the files<br>" + e.toString());
			logger.error("Error when uploading files",e);
		}

		return resp;
	}
	
	/**
	 * Returns the FileInfo list from save, with one entry per stored file or per extracted zip
	 * entry; any error becomes a 417 response carrying the message and no files.
	 */
	@PostMapping("/web/secure/uploadDataFile")
	public ResponseEntity<ResponseMessage> uploadFile(@RequestParam("file") MultipartFile file,@RequestParam(name="extension",required=false) String extension){
		String message = "";
		try {
			String rootDirectory = getUserDirectory();
			storageService.init(rootDirectory);
			logger.debug("Set user directory=>{}",rootDirectory);
			List<FileInfo> files = storageService.save(file);
			message = "Uploaded the file successfully: " + file.getOriginalFilename();
			logger.debug("Uploaded file successfully. FileName=>{}",file.getOriginalFilename());
			return ResponseEntity.status(HttpStatus.OK).body(new ResponseMessage(message,files));	
		}
		catch (Exception e) {
			message = "Error when uploading file. Error=>" + e.getMessage();
			return ResponseEntity.status(HttpStatus.EXPECTATION_FAILED).body(new ResponseMessage(message,null));
		}
	}
	
	/**
	 * Builds <temp>/uploads/USER_<id>, adding a separator only when the configured folder lacks a
	 * trailing one; for example "/tmp" and user 7 give "/tmp/uploads/USER_7" on a Unix-like
	 * system.
	 */
	private String getUserDirectory() {
		String tempDirectory = properties.getTemporaryFilesDirectory();
		String rootDirectory = tempDirectory + (!tempDirectory.endsWith(File.separator) ? File.separator : "") + "uploads";
		rootDirectory = rootDirectory + File.separator + "USER_" + SecurityUtils.loggedInUser().getId();
		return rootDirectory;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<FileInfo> getUserFiles(@RequestParam(name="extension",required=false) String extension) {
		logger.debug("file extension=>{}",extension);
		String rootDirectory = getUserDirectory();
		storageService.init(rootDirectory);
		// The extension argument may name several extensions in one string; matching is a
		// substring search on the upper-cased value, so "csv,xlsx" keeps both "a.CSV" and
		// "b.xlsx".
		String fileExtension = extension != null ? extension.toUpperCase() : null;
		List<FileInfo> fileInfos = storageService.loadAll().map(path -> {
			String filename = path.getFileName().toString();
			// The download URL is built from the getFileContents mapping with the bare file name,
			// so following it resolves back into this user's directory.
			String url = MvcUriComponentsBuilder
					.fromMethodName(FilesController.class, "getFileContents", path.getFileName().toString()).build()
					.toString();
			// If attributes cannot be read, the creation time falls back to the current time;
			// likewise, the size stays -1 if it cannot be read.
			FileTime fileTime = FileTime.fromMillis(System.currentTimeMillis());
			try {
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				fileTime = attr.creationTime();
			} catch (IOException e) {
				logger.error("Unable to fetch the file upload date",e);
			}
			Long size = -1L;
			try {
				size = Files.size(path);
			} catch (Exception eee) {
				eee.printStackTrace();
			}
			return new FileInfo(filename, url, fileTime.toMillis(), size);
		}).filter(info -> (fileExtension == null || fileExtension.indexOf(FileNameUtils.getExtension(info.getName()).toUpperCase()) != -1)).collect(Collectors.toList());
		logger.debug("Returning user files No of files={}",fileInfos.size());
		return new ExtDirectStoreResult<FileInfo>(fileInfos);
	}

	/**
	 * The {filename:.+} pattern keeps the part after the last dot as part of the variable, so
	 * "data.csv" arrives whole.
	 */
	@GetMapping("web/secure/files/{filename:.+}")
	public ResponseEntity<Resource> getFileContents(@PathVariable String filename) {
		String rootDirectory = getUserDirectory();
		storageService.init(rootDirectory);
		// load throws when the file is absent, so that case propagates as an exception rather than
		// a not-found response.
		Resource file = storageService.load(filename);

		// The attachment disposition makes the browser save the file under its stored name instead
		// of displaying it.
		return ResponseEntity.ok()
				.header("Content-Disposition", "attachment; filename=\"" + file.getFilename() + "\"").body(file);
	}

	@ExtDirectMethod
	public void removeFile(String filename) throws IOException {
		String rootDirectory = getUserDirectory();
		storageService.init(rootDirectory);
		// The name is resolved inside the user's directory, and a directory name removes its whole
		// tree.
		storageService.delete(filename);
		logger.debug("File removed sucessfully. File name=>{}",filename);
	}

	@ExtDirectMethod
	public void removeAll() throws IOException {
		String rootDirectory = getUserDirectory();
		storageService.init(rootDirectory);
		// This removes the user directory itself, not just its contents; the next init call
		// recreates it.
		storageService.deleteAll();
		logger.debug("All file(s) removed sucessfully.");
	}

	@PostMapping(value = { "/web/secure/uploadDataFile/" })
	@ResponseBody
	public String uploadFileToFileNode(@RequestParam(name = "file", required = true) MultipartFile file,
			@RequestParam(name = "nodeKey", required = true) String logicalTableKey) {
		// Only the last segment of the client's file name is kept, and the current time in
		// milliseconds is appended so repeated uploads of the same name get distinct temp files.
		File convFile = new File(
				System.getProperty("java.io.tmpdir") + "/" + new File(String.valueOf(file.getOriginalFilename())).getName() + System.currentTimeMillis());
		try {
			file.transferTo(convFile);
			dataFileService.saveFileData(logicalTableKey, convFile);
		} catch (IllegalStateException | IOException e) {
			logger.error("Error when creating temp file",e);
			// Failures come back as a plain-text body with the normal status, so callers must
			// inspect the text to tell success from failure.
			return "Failed to upload the file: " + file.getOriginalFilename() + "Error=>"+ e.toString();
		}
		return file.getOriginalFilename() + " uploaded successfully";
	}
}
