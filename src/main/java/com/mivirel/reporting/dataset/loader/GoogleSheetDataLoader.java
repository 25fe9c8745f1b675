/*
 * Reads Google Sheets through the GData spreadsheet API, authenticating with OAuth2 details
 * carried on the node. extractMetadata picks one of three paths from the node's two URLs: list all
 * spreadsheets, list the worksheets of one workbook, or read one worksheet's cells into preview
 * rows with inferred column types. Every path first asks getSheetService for an authorized
 * service, then fetches a spreadsheet feed or workbook entry. Each one catches service and I/O
 * errors by logging them and returning without rethrowing.
 */
package com.mivirel.reporting.dataset.loader;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.ServiceException;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.GoogleSheetNode;
import com.mivirel.reporting.dataset.nodes.GoogleWorkSheetModel;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.metadata.util.DataTypeEvaluator;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean named googlesheet; it keeps no per-request state, since every
 * input comes from the node argument.
 */
@Component("googlesheet")
public class GoogleSheetDataLoader implements IDataLoader {

    private static final Logger logger = LoggerFactory.getLogger(GoogleSheetDataLoader.class);
    
    /**
     * Shared Jackson JSON factory handed to every credential built in getSheetService.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    
    @Override
    public DataNode extractMetadata(DataNode dataNode, int noOfRows) {
        
        // Any other node type fails here with a ClassCastException.
        GoogleSheetNode gsNode = (GoogleSheetNode) dataNode;
        
        // A worksheet URL takes precedence, and reading cells then needs the workbook URL as well.
        // Otherwise, a missing workbook URL lists every spreadsheet the credentials can see, and a
        // present one lists that workbook's worksheets; the third condition is always true when it
        // is reached.
        if(gsNode.getWorkSheetUrl() != null) {
            readSheetData(gsNode);
        } else if(gsNode.getWorkbookSheetUrl() == null) {
            fetchSheetsList(gsNode, noOfRows);
        } else if (gsNode.getWorkbookSheetUrl() != null) {
            fetchSheetWorkbookSheets(gsNode);
        }
        
        return gsNode;
    }
    
    @Override
    public DataNode extractMetadata(DataNode dataNode) {
        // Delegates with SAMPLE_DATA_ROW_COUNT (500) as the row count.
        return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);
    }

    @Override
    public int loadData(DataNode dataNode, Connection conn) {
        GoogleSheetNode gsNode = (GoogleSheetNode) dataNode;
        loadSheetData(gsNode);
        
        return -1;
    }
    
    private void loadSheetData(GoogleSheetNode gsNode) {
        try {
        	 SpreadsheetService spreadsheetService = getSheetService(gsNode);
			 URL SPREADSHEET_FEED_URL = new URL(gsNode.getWorkbookSheetUrl());
		     SpreadsheetEntry spreadsheet = spreadsheetService.getEntry(SPREADSHEET_FEED_URL, SpreadsheetEntry.class);
		        
		     List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
		     
		     WorksheetEntry foundSheetEntry = null;
		     for(WorksheetEntry entry : worksheets) {
		    	 if(entry.getId().equals(gsNode.getWorkSheetUrl())) {
		    		 foundSheetEntry =  entry;
		    		 break;
		    	 }
		     }
		     
		     if(foundSheetEntry == null) {
		    	 logger.error("Worksheet not found in workbook: {}", gsNode.getWorkSheetUrl());
		    	 return;
		     }
		     URL cellFeedUrl = foundSheetEntry.getCellFeedUrl();
		     CellFeed cellFeed=spreadsheetService.getFeed(cellFeedUrl, CellFeed.class);
		     
		     GoogleWorkSheetModel worksheet = null;
		     int firstRow = -1;
		     for (CellEntry cell : cellFeed.getEntries()) {
		    	 worksheet = new GoogleWorkSheetModel(); 
		    	 if(firstRow == -1) {
		    		 firstRow=cell.getCell().getRow();
		    	 }
		    	 worksheet.setRow(cell.getCell().getRow());
		    	 worksheet.setColumn(cell.getCell().getCol());

		    	 if(cell.getCell().getRow()==firstRow){

		    	 }
        }
	    } catch (ServiceException | IOException  e) {
	    	logger.error("Error when fetching Google Sheets ServiceException=>{}", e.toString());
	    }
    }
    
    private void readSheetData(GoogleSheetNode gsNode) {
    	
    	List<String[]> previewData=new ArrayList<String[]>();
        
        try {
	        SpreadsheetService spreadsheetService = getSheetService(gsNode);
	        
	        // The workbook URL must also be set, because it is the entry URL of the spreadsheet
	        // whose worksheets are searched.
	        URL SPREADSHEET_FEED_URL = new URL(gsNode.getWorkbookSheetUrl());
	        SpreadsheetEntry spreadsheet = spreadsheetService.getEntry(SPREADSHEET_FEED_URL, SpreadsheetEntry.class);
	        
	        List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
	        
	        WorksheetEntry foundSheetEntry = null;
	        // Worksheets are matched by comparing each entry's Atom id with the node's worksheet
	        // URL, so the stored URL must be the id string that fetchSheetWorkbookSheets returns.
	        // With no match, nothing is set on the node.
	        for(WorksheetEntry entry : worksheets) {
	       	 if(entry.getId().equals(gsNode.getWorkSheetUrl())) {
	       		 foundSheetEntry =  entry;
	       		 break;
	       	 }
	        }
	        
	        if(foundSheetEntry == null) {
	        	logger.error("Worksheet not found in workbook: {}", gsNode.getWorkSheetUrl());
	        	return;
	        }
	        URL cellFeedUrl = foundSheetEntry.getCellFeedUrl();
	        CellFeed cellFeed=spreadsheetService.getFeed(cellFeedUrl, CellFeed.class);
	        
	        NodeColumn sheetModel = new NodeColumn();
	       List<NodeColumn> headers = new ArrayList<>();
	       List<Integer> headerCols = new ArrayList<>();
	       List<GoogleWorkSheetModel> data = new ArrayList<>();
	        GoogleWorkSheetModel worksheet = null;
	         int firstRow = -1;
	        // The row of the first cell the feed yields becomes the header row. For example, if
	        // that cell is on row 3, row 3 cells become headers and data rows start at row 4.
	        for (CellEntry cell : cellFeed.getEntries()) {
	         worksheet = new GoogleWorkSheetModel(); 
	         if(firstRow == -1) {
	           firstRow=cell.getCell().getRow();
	         }
	         worksheet.setRow(cell.getCell().getRow());
	         worksheet.setColumn(cell.getCell().getCol());
	         if(cell.getCell().getRow()==firstRow){
	           // A header cell becomes a column named by its displayed value, with the cell's
	           // title as its path expression. headerCols keeps that cell's grid column at the
	           // same index as the header, so the two can be paired later.
	           sheetModel = new NodeColumn();
	           sheetModel.setName(cell.getCell().getValue());
	           sheetModel.setPathExpression(cell.getTitle().getPlainText());
	           worksheet.setCellId(cell.getTitle().getPlainText());
	           worksheet.setCellValue(cell.getCell().getValue());
	           headers.add(sheetModel);
	           headerCols.add(cell.getCell().getCol());
	         } else {
	          worksheet.setCellId(cell.getTitle().getPlainText());
	          // The order of the checks matters: a positive double is DECIMAL, any other numeric
	          // value (such as 0 or -3) is INTEGER, and otherwise an entered value is STRING.
	          if(cell.getCell().getDoubleValue()>0){
	           worksheet.setCellValue(cell.getCell().getDoubleValue());
	           worksheet.setCellType("DECIMAL");
	          } else if(cell.getCell().getNumericValue()!=null){
	           worksheet.setCellValue(cell.getCell().getNumericValue());
	           worksheet.setCellType("INTEGER");
	          }
	          else if(cell.getCell().getInputValue()!=null){
	           worksheet.setCellType("STRING");
	          }
	           // Whichever branch ran, the stored value ends up as the displayed string, and only
	           // the type label depends on the branch.
	           worksheet.setCellValue(cell.getCell().getValue());
	           data.add(worksheet);
	         }
	        }

	        logger.debug("Header : {}", headers.size());
	        logger.debug("Data : {}", data.size());
	                
	        // The preview grid spans columns 1 to the highest data column, and rows from the one
	        // after the header to the highest data row. Header columns to the right of all data
	        // therefore get no preview column.
	        int colPos = 0;
	        int lastRow = 0;
	        for(GoogleWorkSheetModel model : data) {
	        	if(model.getColumn() > colPos) colPos = model.getColumn();
	        	if(model.getRow() > lastRow) lastRow = model.getRow();
	        }
	        
	         // Each grid slot scans the whole data list, and a missing cell becomes an empty
	         // string, so every row has the same width. Example: with a header on row 1 and data
	         // cells at B2 and A3, the rows are [empty, B2's value] and [A3's value, empty].
	         for(int row = firstRow + 1; row <= lastRow; row++) {
	        	 List<String> rowRecord = new ArrayList<>();
	        	 for(int col = 1; col <= colPos; col++) {
	        		 GoogleWorkSheetModel found = null;
	        		 for(GoogleWorkSheetModel model : data) {
	        			 if(row == model.getRow() && col == model.getColumn()) {
	        				 found = model;
	        				 break;
	        			 }
	        		 }
	        		 
	        		 if(found != null) {
	        			rowRecord.add("" + found.getCellValue());
	        		 } else {
	        			 rowRecord.add("");
	        		 }
	        	 } 
	        	 
	        	 previewData.add(rowRecord.toArray(new String[rowRecord.size()]));
	         }
	               
	        gsNode.setPreviewData(previewData);
	               
	        DataTypeEvaluator dataTypeEvaluator=new DataTypeEvaluator();
	        List<String[]> dataReview = gsNode.getPreviewData();
	        // All preview rows share one width, so the first row's length is the column count;
	        // with no data rows, no column is typed.
	        colPos = dataReview.size()>0?dataReview.get(0).length:0;
	        for(int i=0;i<colPos;i++){
	        	int col = i;
	        	
	        	// The header whose cell sits in grid column i+1 is paired with it; columns without
	        	// a header are skipped.
	        	int headerIdx = headerCols.indexOf(col + 1);
	        	if(headerIdx < 0) continue;
	        	NodeColumn column = headers.get(headerIdx);
	        	
	        	List<String> columnValues=new ArrayList<>();
	        	for(String[] values:dataReview){
	        	   try{
	        	columnValues.add(values[col]);
	        	   } catch (Exception e){
	        	    columnValues.add("");
	        	   }
	        	}
	               // The evaluator infers one type from all values in the column, and the type's
	               // name is stored on the paired header column.
	               DataType datatype=dataTypeEvaluator.evaluateDataType(columnValues);
	               column.setDatatype(datatype.getName());
	               
	               if(DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
	               	// For date columns, the best-matching format found across the values is saved
	               	// as the dateFormat property, if one is found.
	               	String dateFormat = DataTypeEvaluator.getBestDateFormat(columnValues);
	               	if(dateFormat != null) {
	               			logger.debug("evaluated dateformat is  {}", dateFormat);
	                    column.getProperties().put("dateFormat", dateFormat);
	               	}
	               } else if(DataType.DECIMAL.equals(datatype)) {
	               	// Separators are guessed per value, and each non-blank value overwrites the
	               	// properties, so the last value containing a comma or a dot decides. A comma
	               	// after a dot swaps their roles: 1.234,56 gives thousand "." and decimal ",",
	               	// 1,234.56 gives "," and ".", and a lone comma as in 12,5 sets thousand ",".
	               	for(String value : columnValues) {
	               		if(StringUtils.isBlank(value))continue;
	               		int thsIndex = value.indexOf(",");
	               		int desIndex = value.indexOf(".");
	               		
	               		String thousandSeparator = null;
	               		if(thsIndex != -1) {
	               				thousandSeparator = ",";
	               		}
	               		
	               		String decimalSeparator = null;
	               		if(desIndex != -1) {
	               			decimalSeparator = ".";	
	               		}
	               		
	               		if(thsIndex != -1 && desIndex!= -1) {
	               			if(thsIndex > desIndex) {
	               				thousandSeparator = ".";
	               				decimalSeparator = ",";
	               			}
	               		}
	               		
	               		if(thousandSeparator != null) 
	               		column.getProperties().put("thousandSeparator", thousandSeparator);
	               		
	               		if(decimalSeparator != null)
	               		column.getProperties().put("decimalSeparator", decimalSeparator);
	               	}
	               }
	        }
	               
	        logger.debug("PreviewData : {}", headers.size());
        } catch (ServiceException | IOException  e) {
        	// A failure before the preview is stored leaves the node's preview data as it was.
        	logger.error("Error when fetching Google Sheets ServiceException=>{}", e.toString());
        }
        
    }
    
	public List<List<String>> fetchSheetsList(GoogleSheetNode gsNode, int noOfRows) {
		List<List<String>> result = new ArrayList<>();
		
		try {
			SpreadsheetService spreadsheetService = getSheetService(gsNode);
			
			// Fetches the feed of all spreadsheets the credentials can access. Each result row is
			// [title, key, id, worksheet feed URL], and a failure yields an empty list.
			URL SPREADSHEET_FEED_URL = new URL("https://spreadsheets.google.com/feeds/spreadsheets");
		    SpreadsheetFeed feed = spreadsheetService.getFeed(SPREADSHEET_FEED_URL, SpreadsheetFeed.class);
		     
		    for (SpreadsheetEntry entry : feed.getEntries()) {
		    	List<String> newEntry = new ArrayList<>();
		    	newEntry.add(entry.getTitle().getPlainText());
		    	newEntry.add(entry.getKey());
		    	newEntry.add(entry.getId());
		    	newEntry.add(entry.getWorksheetFeedUrl().toString());
		    	
		    	logger.debug("Title : {}, Url : {}", entry.getTitle().getPlainText(), entry.getId());
		    	result.add(newEntry);
		    }
		} catch (ServiceException | IOException e) {
			logger.error("Error when fetching Google Sheets ServiceException=>{}", e.toString());
		} 
		
	    return result;
    }
	
	/**
	 * Builds a new trusted transport and credential on every call, from the node's client id,
	 * secret, access token and refresh token. The refresh token lets the credential obtain a new
	 * access token when needed. Returns null if creating the transport fails.
	 */
	private SpreadsheetService getSheetService(GoogleSheetNode gsNode) {
		SpreadsheetService spreadsheetService = null;
		try {
        	    NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
	        String APPLICATION_NAME = "Orbit-Application";     
	        Credential credentails = new GoogleCredential.Builder().setClientSecrets(gsNode.getClientId(), gsNode.getClientSecret())
	                .setJsonFactory(JSON_FACTORY)
	                .setTransport(HTTP_TRANSPORT)
	                .build().setAccessToken(gsNode.getAccessToken())
	                .setRefreshToken(gsNode.getRefreshToken());
	        
	        spreadsheetService = new SpreadsheetService(APPLICATION_NAME);
	        spreadsheetService.setOAuth2Credentials(credentails);
        } catch (GeneralSecurityException | IOException e) {
            logger.error("Error when fetching Google SheetsError=> {}", e.toString());
        }
		return spreadsheetService;
	}
	
    private List<List<String>> fetchSheetWorkbookSheets(GoogleSheetNode gsNode) {
    	List<List<String>> result = new ArrayList<>();
   	 
        try {
        	 SpreadsheetService spreadsheetService = getSheetService(gsNode);
        	
			 URL SPREADSHEET_FEED_URL = new URL(gsNode.getWorkbookSheetUrl());
		     SpreadsheetEntry spreadsheet = spreadsheetService.getEntry(SPREADSHEET_FEED_URL, SpreadsheetEntry.class);
		        
		     List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
		     // Each row is [title, Atom id, "columns : rows"], for example "26 : 1000". The id is
		     // the value readSheetData later matches against the node's worksheet URL.
		     for(WorksheetEntry entry : worksheets) {
		    	 List<String> newEntry = new ArrayList<>();
			    	newEntry.add(entry.getTitle().getPlainText());
			    	newEntry.add(entry.getId());
			    	newEntry.add(entry.getColCount() + " : " + entry.getRowCount());
			    	
			    	logger.debug("WorkBook Title : {}, Url : {}", entry.getTitle().getPlainText(), entry.getId());
			    	result.add(newEntry);
		     }
		     
        } catch (IOException | ServiceException e) {
            logger.error("Error when fetching Google SheetsError=> {}", e.toString());
        }
        
		return result;
    }
}
