/*
 * Turns an uploaded CSV, Excel or zipped file into a database staging table in two steps that must
 * run in order. extractFileMetaData saves the upload under the temporary directory, resolves a ZIP
 * to the file it contains, reads up to 50 sample rows and derives column metadata plus reader
 * properties (headerPresent, delimiter, qualifier) into a FileMetaDataDTO. pushFileData takes that
 * DTO, picks a data source from the physical model or the tenant's staging key, creates a randomly
 * named STAGE_ table and loads every row through pushFileDataTODB, dropping the table if loading
 * fails. refreshFileNodeData reuses the same loader to truncate and reload an existing table.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FileImportType;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.dto.FileInitialDataDTO;
import com.mivirel.reporting.dto.FileMetaDataDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.metadata.util.CsvDataReader;
import com.mivirel.reporting.metadata.util.DataReader;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.metadata.util.ExcelDataReader;
import com.mivirel.reporting.metadata.util.FileColumn;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.InvalidFileUplaodException;
import com.mivirel.reporting.services.exceptions.NoStagingDBException;
import com.mivirel.reporting.services.exceptions.TempDirectoryNotFoundException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileMetaDataService {
	
	private static final Logger logger = LoggerFactory.getLogger(FileMetaDataService.class);
	
	@Autowired
	private ReportingProperties reportingProperties;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private  UserDataSourceManager userDataSourceManager;
	/**
	 * Upper bound on characters for STRING cells; longer values are cut rather than rejected, e.g.
	 * a 4500-character cell is stored as its first 4000 characters.
	 */
	private int MAX_STRING_LENGTH = 4000;
	
	
	/**
	 * Stores the uploaded file in the temporary directory and reads its sample data and column metadata.
	 * 
	 * @param file
	 * @param fileIntialDataDTO
	 * @return the file metadata, or null if no data could be read
	 * @throws TempDirectoryNotFoundException
	 */
	public FileMetaDataDTO extractFileMetaData(MultipartFile file, FileInitialDataDTO fileIntialDataDTO) throws TempDirectoryNotFoundException {
		
		
		// Returns before anything is written to disk; callers get null both here and when no
		// sample rows can be read.
		if (fileIntialDataDTO == null) {
			logger.debug("fileIntialDataDTO is null");
			return null;
		}
		

		FileMetaDataDTO fileMetaDataDTO = new FileMetaDataDTO();
		String directoryName = reportingProperties.getTemporaryFilesDirectory() + "//uploads";
		// The millisecond prefix keeps two uploads with the same name apart, e.g. report.csv is
		// stored as <millis>report.csv; FilenameUtils.getName drops any directory part sent by the
		// client.
		String destination = directoryName + "//" + System.currentTimeMillis() + FilenameUtils.getName(file.getOriginalFilename());
		// The display name is built separately from the stored name: the extension is dropped,
		// e.g. "Sales Q1.xlsx" becomes "Sales Q1", and then passed through Util.beautifyName.
		String filename = FilenameUtils.removeExtension(file.getOriginalFilename());
		filename = Util.beautifyName(filename);
		fileMetaDataDTO.setFileName(filename);

                File theDir = new File(directoryName);
		// mkdir creates only the uploads folder itself; if the configured temporary directory is
		// missing, createNewFile below throws IOException, which is reported as
		// TempDirectoryNotFoundException.
		if (!theDir.exists()) {
			logger.debug("creating directory: " + directoryName);
			theDir.mkdir();
		}
		File fileD = new File(destination);
		// The timestamp makes an existing file unlikely; if one exists, nothing is written and
		// that file is read as is.
		if (!fileD.exists())  {
			try {
				boolean created = fileD.createNewFile();
				logger.debug("new file created {}",created);
				if(file!=null)
					file.transferTo(fileD);
			} catch (IOException e) {
				logger.error("IOException in extractFileMetaData method :",e);
				throw new TempDirectoryNotFoundException("Please configure temporary file directory.");
				
			}
		}
		fileMetaDataDTO.setFileType(fileIntialDataDTO.getFileType());

		// When the extracted path differs from the archive path, the type is taken from the
		// extracted file's extension and set on both DTOs, so the reader switch below sees CSV or
		// EXCEL instead of ZIP.
		if (fileIntialDataDTO.getFileType().equals(FileImportType.ZIP)) {
			String filePath = null;
			try {
				filePath = Util.getUnZipPath(destination);
				if(filePath != null && !filePath.equals(destination)){
					String extension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toUpperCase();
					// A spreadsheet's extension names no file type; it is read as EXCEL, as uploaded alone.
					FileImportType fileType = "XLS".equals(extension) || "XLSX".equals(extension) ? FileImportType.EXCEL : FileImportType.valueOf(extension);
					fileIntialDataDTO.setFileType(fileType);
					fileMetaDataDTO.setFileType(fileType);
					destination = filePath;
				}
			} catch (Exception e) {
				// Unzip failures, and extensions with no FileImportType constant (valueOf throws
				// IllegalArgumentException), are only logged; the type stays ZIP, no reader is
				// built, and the method returns null.
				logger.error("Error when uploading the file", e);
			}
		}
		 

		fileIntialDataDTO.setFileLocation(destination); // unzipped file location for ZIP uploads

		List<FileColumn> columnsMetaData = new ArrayList<>();
		List<List<String>> contentAsList = null;
		DataReader dataReader = null;
		String enclosure = "\"";
		// This map is filled in place and read back by pushFileDataTODB, which needs headerPresent
		// there as a Boolean.
		Map<String, Object> properties = fileMetaDataDTO.getProperties();
		
		// default reader properties are used
		switch (fileIntialDataDTO.getFileType()) {
		case CSV:
			// The reader gets no column metadata, header flag or delimiter, and a limit of 50; the
			// delimiter and header flag it reports after loading are what get stored.
			dataReader = new CsvDataReader(destination,null, false ,null,enclosure ,50);
			contentAsList = dataReader.loadSampleData();
			//store delimiter & header present info in file properties
			properties.put("delimiter",dataReader.getDelimiter());
			properties.put("headerPresent",dataReader.isHeaderPresent());
			break;
		case EXCEL:
			dataReader = new ExcelDataReader(destination, null, false , null, 50);
			contentAsList = dataReader.loadSampleData();
			properties.put("headerPresent",dataReader.isHeaderPresent());
			break;
		default:
			break;
		}

		// A null or empty sample yields null, so an empty file or an unresolved type produces no
		// metadata.
		int rowCount = contentAsList != null ? contentAsList.size() : 0;
		if (rowCount == 0)
			return null;
		int columnsCount = 0;

		// Transposes the row-major sample into lists per column index in insertion order; short
		// rows add nothing for missing columns and null rows count as empty, e.g. rows [a,b] and
		// [c] give {0:[a,c], 1:[b]}.
		Map<Integer, List<String>> sampleDataMap = new LinkedHashMap<>();
		List<String> sampleColumnsData = null;
		for (int i = 0; i < rowCount; i++) {
			List<String> columnsListForRow = contentAsList.get(i);
			if (columnsListForRow == null)
				columnsListForRow = new ArrayList<>();
			columnsCount = columnsListForRow.size();
			for (int j = 0; j < columnsCount; j++) {
				String columnName = columnsListForRow.get(j);
				sampleColumnsData = sampleDataMap.get(j);
				if (sampleColumnsData == null) {
					sampleColumnsData = new ArrayList<>();
				}
				sampleColumnsData.add(columnName);
				sampleDataMap.put(j, sampleColumnsData);
			}
		}
		
		
		//send header to check is it present or not.
		List<String> header = null;
		if(dataReader != null){
			header = dataReader.getHeader();
		}
		
		// Column metadata comes from the per-column sample values together with the reader's
		// header.
		columnsMetaData = OrbitFileUtils.getColumnsMetaData(sampleDataMap,header);
		fileMetaDataDTO.setColumnsMetaData(columnsMetaData);
		
		// The qualifier is always the double quote that was handed to the CSV reader.
		properties.put("qualifier",enclosure);		
		fileMetaDataDTO.setFileLocation(destination);
		// Sample rows are returned for display; pushFileData clears them before loading.
		fileMetaDataDTO.setSampleData(contentAsList);
		return fileMetaDataDTO;
		
	}
	
/**
 * Loads the file data into a new staging table and describes that table.
 * 
 * @param fileIntialDataDTO
 * @param fileMetaDataDTO
 * @param physicalModelId
 * @return the created staging table
 * @throws SQLException 
 * @throws DataSourceConnectionFailedException 
 * @throws NoStagingDBException 
 * @throws InvalidFileUplaodException 
 */
@Transactional
public List<SqlObject> pushFileData(FileInitialDataDTO fileIntialDataDTO, FileMetaDataDTO fileMetaDataDTO, Long physicalModelId, String locale) throws InvalidFileUplaodException, NoStagingDBException, DataSourceConnectionFailedException, SQLException {
	SqlPhysicalModel pm = null;
	SqlDataSource dataSource = null;
	List<SqlObject> sqlObjs = null;

	// Requires a current user with a tenant; its staging key is the fallback target.
	String stagingDataSourceKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();
	// A positive physical model id wins and its data source is used; otherwise a non-blank staging
	// key is looked up as a meta object.
	if (physicalModelId != null && physicalModelId > 0) {
		pm = (SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);
		dataSource = pm.getDatasource();
	}else if (StringUtils.isNotBlank(stagingDataSourceKey)) {
		dataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey);
	}
	// With a key but no matching meta object, work continues against the key itself: the dialect
	// and connections come from userDataSourceManager by key.
	if (dataSource == null && stagingDataSourceKey == null) {
		throw new NoStagingDBException("no staging db configured for tenant");
	}
	String dialect = dataSource != null ? dataSource.getDialectType() : userDataSourceManager.getDialectType(stagingDataSourceKey);
	String fileobjName = fileIntialDataDTO.getName();
	
	
	List<FileColumn> columnsMetaData = fileMetaDataDTO.getColumnsMetaData();
	// insert into DB
	String uniqueTableName = String.format("%s%s", "STAGE_",RandomStringUtils.randomAlphanumeric(14).toUpperCase());
	// Create and insert statements are built from the same column list, so insert placeholders
	// follow the metadata order used when binding values.
	String sql = OrbitFileUtils.getCreatQuery(uniqueTableName, dialect, columnsMetaData);
	String insertQuery = OrbitFileUtils.getInsertQuery(uniqueTableName, columnsMetaData);
	try {
		long starttime;
		// Clears the sample rows so the DTO placed in the returned SqlObject carries metadata
		// only.
		fileMetaDataDTO.setSampleData(null);
		starttime = System.currentTimeMillis();
		pushFileDataTODB(fileMetaDataDTO, sql, insertQuery, dataSource, fileIntialDataDTO.getFileType(), null);
		logger.debug("In pushFileDataTODB Method ,Total process -- > create table,insering rows taking {} ms ", (System.currentTimeMillis() - starttime));
	} catch (InvalidFileUplaodException e) {
		//drop the created table if loading the file fails.
		revertDBChanges(dataSource, stagingDataSourceKey, uniqueTableName);
		// Only load errors reach this drop; SQLException and connection failures propagate without
		// it.
		throw new InvalidFileUplaodException(e.getMessage(), e);
	}

	List<String> columnNames = new ArrayList<String>();
	for (FileColumn fileColumn : columnsMetaData) {
		columnNames.add(fileColumn.getColumnLabel());
	}
	String schemaName = null;
	// MySQL uses the database name as schema, Oracle the upper-cased user name; other dialects,
	// and loads through the staging key alone, give a null schema.
	if (dataSource != null && "MYSQL".equals(dataSource.getDialectType())) {
		schemaName = dataSource.getDatabaseName();
	} else if (dataSource != null && "ORACLE".equals(dataSource.getDialectType())) {
		schemaName = dataSource.getUsername().toUpperCase();
		uniqueTableName = uniqueTableName.toUpperCase();
	}
	logger.debug("staging table name=>{}",uniqueTableName);
	SqlObject temp = new SqlObject(schemaName, uniqueTableName, "TABLE");
	temp.setUploadFileName(fileobjName);
	temp.setUploadFileDesc(fileIntialDataDTO.getDescription());
	temp.setColumnNames(columnNames);
	temp.setNodeType(fileIntialDataDTO.getFileType().getValue().toLowerCase());
	temp.setFileMetaDataDTO(fileMetaDataDTO);
	
	// The returned list always holds exactly one SqlObject.
	sqlObjs = new ArrayList<SqlObject>();
	sqlObjs.add(temp);
	return sqlObjs;
	
}

/**
 * Drops the staging table on the same source pushFileData used; every exception is logged and
 * swallowed so the caller still sees the original load error.
 */
private void revertDBChanges(SqlDataSource dataSource, String stagingDataSourceKey, String tableName) {
	Connection con = null;
	PreparedStatement pstmt = null;
	try {
		if (dataSource != null) {
			con = userDataSourceManager.getPooledConnection(dataSource);
		} else if (stagingDataSourceKey != null) {
			con = userDataSourceManager.getPooledConnection(stagingDataSourceKey);
		}
		if (con != null) {
			// The name is always the generated STAGE_ name from pushFileData, the only caller.
			pstmt = con.prepareStatement("Drop table " + tableName);
			pstmt.execute();

		}

	} catch (Exception e) {
		logger.error("Exception occured while deleting table !!! table name =  " + tableName, e);
	} finally {
		DbUtils.closeQuietly(pstmt);
		DbUtils.closeQuietly(con);
	}
}

/**
 * Reloads an existing table: the truncate statement runs in place of a create statement, then rows
 * are inserted exactly as in a first load; the DTO must carry the file location, columns and
 * properties.
 */
public void refreshFileNodeData(FileMetaDataDTO fileMetaDataDTO, String truncTableSql,String insertQuerySql,
		SqlDataSource dataSource,FileImportType fileType) throws InvalidFileUplaodException,
		DataSourceConnectionFailedException, SQLException 
		{
	pushFileDataTODB(fileMetaDataDTO, null, insertQuerySql, dataSource, fileType, truncTableSql);
		}

/**
 * Creates (or truncates, when no create statement is given) the target table and inserts all file rows in batches.
 * 
 * @param fileMetaDataDTO
 * @param createTableSql
 * @param insertQuerySql
 * @param dataSource
 * @param fileType
 * @param truncTableSql
 */
private void pushFileDataTODB(FileMetaDataDTO fileMetaDataDTO, String createTableSql, String insertQuerySql, SqlDataSource dataSource, FileImportType fileType, String truncTableSql) throws InvalidFileUplaodException, DataSourceConnectionFailedException, SQLException {
	Connection con = null;
	PreparedStatement pstmt = null;
	Statement stmt = null;
	String enclosure = "\"";
	if(fileMetaDataDTO == null ) {
		return;
	}
	
	String fileLocation = fileMetaDataDTO.getFileLocation();
	List<FileColumn> columnsMetaData = fileMetaDataDTO.getColumnsMetaData();
	Map<String,Object> properties = fileMetaDataDTO.getProperties();
	String delimiter = null;
	boolean headerPresent = true;
	// When properties exist, headerPresent must be present because the cast unboxes it; a missing
	// qualifier replaces the default double quote with null.
	if(properties != null){
		headerPresent = (boolean) properties.get("headerPresent");
		delimiter = (String) properties.get("delimiter");
		enclosure = (String) properties.get("qualifier");
	}
	
	Tenant tenant = SecurityUtils.getUserTenant();
	String stagingDataSourceKey = tenant.getStagingDatasourceKey();
	logger.debug("stagingDataSourceKey is ==> {} ",stagingDataSourceKey);
	
	try {
		// A given data source gets a pooled connection; otherwise the staging key's data source
		// supplies one.
		if (dataSource != null) {
			con = userDataSourceManager.getPooledConnection(dataSource);
		} else if (stagingDataSourceKey != null) {
			con = userDataSourceManager.getDataSource(stagingDataSourceKey).getConnection();
		}
		if(con == null)
			throw new DataSourceConnectionFailedException("Failed to get Connection");
		// A blank create statement means the truncate statement runs instead, as in
		// refreshFileNodeData.
		String createOrTruncStmt = createTableSql;
		if(StringUtils.isBlank(createTableSql)){
			createOrTruncStmt = truncTableSql;
			logger.debug("Truncating table query=>{}",createOrTruncStmt);
		}
		stmt = con.createStatement();
		stmt.executeUpdate(createOrTruncStmt);
		logger.debug("Create or truncate table execution is done.");
	} catch (SQLException e) {
		logger.error("SQLException message", e);
		// The connection is closed here because the insert block, which normally closes it, is
		// never reached after this rethrow.
		DbUtils.closeQuietly(con);
		throw e;
	}
	 finally{
		DbUtils.closeQuietly(stmt);
	}
	
	 try {
		DataReader dataReader = null; 
		switch (fileType) {
			case CSV:
				// The full load passes the stored header flag, delimiter and enclosure, and 0
				// where sampling passed 50.
				dataReader = new CsvDataReader(fileLocation,columnsMetaData,headerPresent,delimiter,enclosure,0);
				break;
			case EXCEL:
				dataReader = new ExcelDataReader(fileLocation, columnsMetaData,headerPresent,enclosure ,0);
				break;
			default:
				break;
		} 
		long starttime = System.currentTimeMillis();
		List<List<FileColumnDTO>> allFileData = null;
		if(dataReader != null)
			allFileData = dataReader.loadAllData();
		logger.debug("In pushFileDataTODB Method ,Total time consumed to load data =>{} ", (System.currentTimeMillis() - starttime));
		
		int rowNumber = 0;
		int batchSize = 1000;
		int noOfRecords = allFileData != null ? allFileData.size() : batchSize;
		starttime = System.currentTimeMillis();
		boolean flag=false;
		pstmt = con.prepareStatement(insertQuerySql);
		for (int i = 0; i < noOfRecords; i++) {
			// Each metadata column reads the cell at its own column index; when a row has fewer
			// cells, an empty cell is used, which binds as NULL, e.g. index 3 on a two-cell row.
			List<FileColumnDTO> fileColumnList = allFileData.get(i);
			flag = false;
			int columnNumber = 0;
			int noOfColsFrom = fileColumnList.size();
			for (FileColumn col : columnsMetaData) {
				FileColumnDTO cellDTO = null;
				if(col.getColumnIndex() < noOfColsFrom){
					cellDTO = fileColumnList.get(col.getColumnIndex());
				}else{
					cellDTO = new FileColumnDTO(null,"");
				}
				// Parameter positions follow metadata order through columnNumber, not the file's
				// column index.
				setPreparedStatementColumn(col, cellDTO, rowNumber, columnNumber, pstmt);
				columnNumber++;
			}
			rowNumber++;
			pstmt.addBatch();

			//insert a batch of records into db after specified number of records			
            if ((rowNumber% batchSize) == 0) {
            flag=true;
                pstmt.executeBatch();
                logger.debug("{} records inserted successfully.", rowNumber);
            }
			
		}
		// flag reflects only the last row: for 2500 rows batches go at 1000 and 2000 and this call
		// sends the last 500, while for exactly 2000 rows it is skipped.
		if(!flag){
	         pstmt.executeBatch();
		}
        logger.debug("In pushFileDataTODB Method ,Total time consumed to insert rows in db =>{} ", (System.currentTimeMillis() - starttime));
	} catch (Exception ex) {
		logger.error("Exception occured !!! exception is ", ex);
		// Any read or bind failure becomes InvalidFileUplaodException carrying the message, which
		// makes pushFileData drop the table.
		throw new InvalidFileUplaodException(ex.getMessage());
	} finally {
		DbUtils.closeQuietly(pstmt);
		DbUtils.closeQuietly(con);
	}
}

/**
 * Binds one cell at JDBC position columnNumber+1 according to the column's declared type; a blank
 * value always binds NULL with the SQL type from OrbitFileUtils.getSqlDataType.
 */
private void setPreparedStatementColumn(FileColumn fileColumn, FileColumnDTO cellDTO, int rowNumber, int columnNumber,PreparedStatement pstmt) throws InvalidFileUplaodException {
	DataType columnDataType = fileColumn.getColumnDataType();
	String columnValue = cellDTO.getColumnValue();
	Cell cell = cellDTO.getCell();
	try{
		if (StringUtils.isBlank(columnValue)) {				
			pstmt.setNull(columnNumber+1, OrbitFileUtils.getSqlDataType(columnDataType));					

		} else if (DataType.DECIMAL.equals(columnDataType)) {
			pstmt.setDouble(columnNumber+1, DataTypeDetector.parseDecimal(columnValue));					

		} else if (DataType.INTEGER.equals(columnDataType)) {
			// Values such as "12.0", or values outside int range such as "3000000000", throw
			// NumberFormatException and end up in the message below.
			pstmt.setInt(columnNumber+1, Integer.parseInt(columnValue));					
			
		} else if (DataType.DATE.equals(columnDataType)) {
			// Numeric Excel cells formatted as dates use POI's date value directly, unformatted
			// numeric cells are sent as their text, and all other values are parsed with the
			// column's converted date format.
			if(cell != null && cell.getCellType() == CellType.NUMERIC) {
				    if (DateUtil.isCellDateFormatted(cell)) {
				        Date uDate =  cell.getDateCellValue();
			            java.sql.Date sDate = new java.sql.Date(uDate.getTime());
			            pstmt.setDate(columnNumber+1, sDate);	
				    } else {
				        columnValue = cell.toString();
						pstmt.setString(columnNumber+1, columnValue);	
				    }				   
			} else {
				
				pstmt.setDate(columnNumber+1, OrbitFileUtils.getDateValue(fileColumn.getConvertedDateFormat(), columnValue));	
			}
					

		} else if (DataType.DATETIME.equals(columnDataType)) {
			// DATETIME values are always parsed from text; a null parse result binds a NULL
			// timestamp.
			Date dateTimeValue = OrbitFileUtils.getDateValue(fileColumn.getConvertedDateFormat(), columnValue);
			pstmt.setTimestamp(columnNumber+1, dateTimeValue != null ? new java.sql.Timestamp(dateTimeValue.getTime()) : null);

		} else if (DataType.STRING.equals(columnDataType)) {
			if (columnValue != null && columnValue.length() > MAX_STRING_LENGTH) {
				columnValue = columnValue.substring(0, MAX_STRING_LENGTH);
			}
			
			pstmt.setString(columnNumber+1, columnValue);					
		} 
	}catch(Exception e){
		logger.error("Error in setPreparedStatementColumn",e);
		// Row and column in the message are 1-based: rowNumber 0 with column index 2 is reported
		// as row:1 column:3.
		throw new InvalidFileUplaodException("Please correct the datatype of "+ fileColumn.getColumnLabel() +" column,Value ("+ columnValue +") at row:"+(rowNumber+1)+" column:"+(fileColumn.getColumnIndex()+1)+" is not " + fileColumn.getColumnDataType()+" type.");
	}
}	

}
