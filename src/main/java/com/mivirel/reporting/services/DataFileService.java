/*
 * Stores uploaded data files for physical tables, records them as DataFile entities, and picks out
 * the file-backed tables of a logical model. The saveFileData overloads resolve a table from a
 * logical table key or a physical table id and all end in the SqlPhysicalTable variant, which
 * copies the file into a per-table directory under the data location and saves or updates the
 * DataFile pointing to it.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.repositories.DataFileRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataFileService {

	private static final  Logger logger = LoggerFactory.getLogger(DataFileService.class);
	
	
	@Autowired
	private DataFileRepository dataFileRepository;
	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private ReportingProperties reportingProperties;


	public DataFileService() {
		 
	}
	
	@Transactional
	public void deleteFile(Long fileId) {
		// Removes only the DataFile record; the stored copy on disk is not touched by this method.
		dataFileRepository.deleteById(fileId);
	}
	
	public List<LogicalTable> getFileUploadNodes(LogicalModel logicalModel ) {
		
		List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
		List<LogicalTable> fileNodes = new ArrayList<LogicalTable>();
		for (LogicalTable logicalTable : logicalTables) {
			String fileType = (String) logicalTable.getProperty("NODE_TYPE");
			// Node types are matched case-insensitively against the four file kinds; a missing
			// NODE_TYPE matches none of them.
			if(StringUtils.equalsAnyIgnoreCase(fileType, "csv", "excel", "xml", "json")) {
				fileNodes.add(logicalTable);
			}
			
		}
		
		
		return fileNodes;
	}
	
	
	@Transactional
	public void saveFileData(String logicalTableKey, File file) throws IOException {
		
		LogicalTable table = (LogicalTable) metaObjectRepository.findByObjectKey(logicalTableKey);
		// Passes no file id or name, so a new DataFile is always created and named after the file
		// itself.
		saveFileData(file, (SqlPhysicalTable) table.getPhysicalTable(), null, null);
	}
	
	@Transactional
	public DataFile saveFileData(File file, Long physicalTableId, Long fileId, String fileName) throws IOException {
		SqlPhysicalTable physicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(physicalTableId);
		return saveFileData(file, physicalTable, fileId, fileName);
	}

	/**
	 * Saves the file into the location. DataFile will be created and his information will be stored into DataFile table
	 *
	 * @param file file to be imported
	 * @param physicalTable physical table with which the file is associated
	 * @return DataFile returns data file meta object
	 * @throws IOException throws exception if any IO related exception occurs while processing the file
	 */
	@Transactional
	public DataFile saveFileData(File file, SqlPhysicalTable physicalTable, Long fileId, String fileName) throws IOException {
		// A null or empty display name falls back to the uploaded file's own name.
		if(StringUtils.isEmpty(fileName)) {
			fileName = file.getName();
		}
		
		logger.debug("Uploaded fileName=>{}", fileName);
		String dataLocation = reportingProperties.getDataLocation();
	
		
		// The physical table's object key, escaped for use as a directory name, groups every file
		// of that table in one folder under the data location.
		String ltDir = EscapeChars.forFileDirectory(physicalTable.getObjectKey());
		String physicalTableDirectoryName = dataLocation + ltDir;

		logger.debug("physicalTableDirectoryName=>{}", physicalTableDirectoryName);
		
		File physicalTableDirectory = new File(physicalTableDirectoryName);
		if(!physicalTableDirectory.exists()) {
			// mkdir creates just this one level, so the data location itself must already exist.
			physicalTableDirectory.mkdir();
			logger.debug("Data directory is created for the logical table=>{}", physicalTable.getDefaultLocaleName());
		}
		// The stored name is tmp plus the current millis plus the original extension, e.g.
		// sales.csv at 12345 gives tmp12345.csv; a name with no dot keeps the whole name as
		// extension, since lastIndexOf returns -1.
		String newFileName = "tmp" + System.currentTimeMillis() + "." + file.getName().substring(file.getName().lastIndexOf('.') + 1);
		File newFile = new File(physicalTableDirectory, newFileName);
		// createNewFile returns false if the name already exists, e.g. two uploads to one table in
		// the same millisecond; that case throws instead of overwriting.
		if(newFile.createNewFile()) {
			FileUtils.copyFile(file, newFile);
			logger.debug("Uploaded file to the server with the file name =>{}", newFileName);
		}else {
			logger.error("Unable to create new file at {} with file name {}", physicalTableDirectory, newFileName);
			throw new IOException("Unable to create new file at "+ physicalTableDirectory+ " with file name " + newFileName + "");
		}
		
		DataFile dataFile = null;
		// A positive fileId loads that existing record and updates it in place, otherwise a new
		// record is made; either way the fields below are overwritten.
		if(fileId != null && fileId> 0) {
			dataFile = dataFileRepository.getOne(fileId);
		}else {
			dataFile = new DataFile();
		}
		

		dataFile.setFileName(fileName);
		dataFile.setFileSize(file.length());
		// The path is stored relative to the data location, as the table directory plus separator
		// plus the stored name.
		dataFile.setFilePath(ltDir + File.separator + newFileName);
		// The content type is probed from the source file; when it cannot be determined,
		// application/octet-stream is used.
		dataFile.setFileType(Files.probeContentType(file.toPath())	!= null ? Files.probeContentType(file.toPath())	: "application/octet-stream");
		dataFile.setDescription("Uploaded by " + SecurityUtils.getCurrentLogin());
		dataFile.setPhysicalTable(physicalTable);
		
		dataFile = dataFileRepository.save(dataFile);
		
		return dataFile;
	}
	
	
	
}
