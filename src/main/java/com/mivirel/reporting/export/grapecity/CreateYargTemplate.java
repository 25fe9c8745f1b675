/*
 * Turns a ClientQueryModel into a filled GrapeCity Excel workbook built from a template, either as
 * a pivot analysis workbook or as a direct grid export. The analysis entry points load a template,
 * then getWorkbook writes layout, row, column, filter, value and date settings into the pivot
 * config sheet, and addRawSheetdata lays a header row and ${COLi} placeholder row on the raw data
 * sheet. generateDDRYargTemplate instead fills the output sheet, finding each anchor by workbook
 * name or, failing that, by a cell holding ${KEY} via findRange. Anchor names are deleted and
 * re-added over ranges widened to the visible column count.
 */
package com.mivirel.reporting.export.grapecity;

import com.grapecity.documents.excel.INames;
import com.grapecity.documents.excel.SaveFileFormat;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateYargTemplate {

    private static final Logger logger = LoggerFactory.getLogger(CreateYargTemplate.class);

    @Autowired
    private UtilsExcel utilsExcel;
    
    /**
     * Path-then-read helper: setFilePath must run before getResource, because getResource reads
     * whatever path was last set on this shared component.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Returns the analysis workbook saved as Xlsm bytes. A null template means the bundled default
     * macro pivot template is loaded. Only that default stream is closed here; a caller-supplied
     * stream stays open for the caller to close. Any failure during loading, filling or saving
     * surfaces as a RuntimeException carrying the cause's text.
     */
    public ByteArrayOutputStream generateAnalysisTemplate(InputStream template, ClientQueryModel clientQueryModel) {

        try {
        	InputStream defaultTemplate = null;
        	if( template == null) {
        		resourceLoader.setFilePath("templates/default_macro_pivot_template.xlsm");
        	    template = resourceLoader.getResource();
        	    defaultTemplate = template;
        	}
        	
        	com.grapecity.documents.excel.Workbook sWorkbook;
        	try {
        		sWorkbook = getWorkbook(template, clientQueryModel);
        	} finally {
        		if( defaultTemplate != null) {
        			defaultTemplate.close();
        		}
        	}
            
           	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
           	sWorkbook.save(outputStream, SaveFileFormat.Xlsm);
           	outputStream.close();
            return outputStream;

        } catch (Exception e) {
            throw new RuntimeException("Error when generating default yarg excel macro template for report. Error=>" + e.toString());
        }

    }
    
    /**
     * Same fill as generateAnalysisTemplate, always from the default template, but returns the
     * live workbook for further editing instead of bytes. Try-with-resources closes the template
     * stream before the workbook is returned.
     */
    public com.grapecity.documents.excel.Workbook generateAnalysisWorkbook(ClientQueryModel clientQueryModel) {

        try {        
           	resourceLoader.setFilePath("templates/default_macro_pivot_template.xlsm");
    	    try (InputStream template = resourceLoader.getResource()) {
    	    	return getWorkbook(template, clientQueryModel);
    	    }
        } catch (Exception e) {
            throw new RuntimeException("Error when generating default yarg excel macro template for report. Error=>" + e.toString());
        }

    }

	/**
	 * Fills the pivot config sheet in blocks that each start at row 2. Layout and total positions
	 * go in A and J, rows, columns and filters in B to G, value fields in H and I, and date fields
	 * in Q and R. It then names the block and builds the raw data sheet. Default formats written
	 * into selection properties by the first selection loop are read by insertRowandColumns and
	 * the value loop, so that loop must run first.
	 */
	private com.grapecity.documents.excel.Workbook getWorkbook(InputStream template, ClientQueryModel clientQueryModel) {
		com.grapecity.documents.excel.Workbook sWorkbook = utilsExcel.getWorkbook(template);
        
    	String configSheetname = TemplateVariableType.SheetPivotConfig.getValue();
    	com.grapecity.documents.excel.IWorksheet configSheet = sWorkbook.getWorksheets().get(configSheetname);
    	String pivotType = "outline";
    	String colGrandTotalsPosition = "last";
    	String colSubTotalsPosition = "last";
    	String rowGrandTotalsPosition = "last";
    	String rowSubTotalsPosition = "last";
    	int startRow = 2;
    	// Operational reports take each selection's pivot placement from its pivot_dimension
    	// property rather than from getDimension.
    	boolean isOper = clientQueryModel.getReportType().equals("oper") ? true : false;
    	if( clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("widgetProperties")) {
    		Map<String,Object> wProp = (Map<String,Object>)clientQueryModel.getProperties().get("widgetProperties");
    		if( wProp.containsKey("pivot_layout") && !utilsExcel.isEmptyorNull(wProp.get("pivot_layout") )) {
    			pivotType      = (String) wProp.get("pivot_layout");
    		}
    		// Each total position prefers its long key and falls back to the short key (rowTotal,
    		// colTotal, rowGrandTotal, colGrandTotal). A value of "none", in any case, becomes
    		// "hide". Any other value is passed through unchanged.
    		if( wProp.containsKey("rowSubTotalsPosition") && !utilsExcel.isEmptyorNull(wProp.get("rowSubTotalsPosition") )) {
    			rowSubTotalsPosition      = (String) wProp.get("rowSubTotalsPosition");
    			if( "none".equalsIgnoreCase(rowSubTotalsPosition)) {
    				rowSubTotalsPosition ="hide";
    			}
    		}else if( wProp.containsKey("rowTotal") && !utilsExcel.isEmptyorNull(wProp.get("rowTotal") )) {
    			rowSubTotalsPosition      = (String) wProp.get("rowTotal");
    			if( "none".equalsIgnoreCase(rowSubTotalsPosition)) {
    				rowSubTotalsPosition ="hide";
    			}
    		}
    		if( wProp.containsKey("colSubTotalsPosition") && !utilsExcel.isEmptyorNull(wProp.get("colSubTotalsPosition") )) {
    			colSubTotalsPosition      = (String) wProp.get("colSubTotalsPosition");
    			if( "none".equalsIgnoreCase(colSubTotalsPosition)) {
    				colSubTotalsPosition ="hide";
    			}
    		}else if( wProp.containsKey("colTotal") && !utilsExcel.isEmptyorNull(wProp.get("colTotal") )) {
    			colSubTotalsPosition      = (String) wProp.get("colTotal");
    			if( "none".equalsIgnoreCase(colSubTotalsPosition)) {
    				colSubTotalsPosition ="hide";
    			}
    		}
    		if( wProp.containsKey("rowGrandTotalsPosition") && !utilsExcel.isEmptyorNull(wProp.get("rowGrandTotalsPosition") )) {
    			rowGrandTotalsPosition      = (String) wProp.get("rowGrandTotalsPosition");
    			if( "none".equalsIgnoreCase(rowGrandTotalsPosition)) {
    				rowGrandTotalsPosition ="hide";
    			}
    		}else if( wProp.containsKey("rowGrandTotal") && !utilsExcel.isEmptyorNull(wProp.get("rowGrandTotal") )) {
    			rowGrandTotalsPosition      = (String) wProp.get("rowGrandTotal");
    			if( "none".equalsIgnoreCase(rowGrandTotalsPosition)) {
    				rowGrandTotalsPosition ="hide";
    			}
    		}
    		if( wProp.containsKey("colGrandTotalsPosition") && !utilsExcel.isEmptyorNull(wProp.get("colGrandTotalsPosition") )) {
    			colGrandTotalsPosition      = (String) wProp.get("colGrandTotalsPosition");
    			if( "none".equalsIgnoreCase(colGrandTotalsPosition)) {
    				colGrandTotalsPosition ="hide";
    			}
    		}else if( wProp.containsKey("colGrandTotal") && !utilsExcel.isEmptyorNull(wProp.get("colGrandTotal") )) {
    			colGrandTotalsPosition      = (String) wProp.get("colGrandTotal");
    			if( "none".equalsIgnoreCase(colGrandTotalsPosition)) {
    				colGrandTotalsPosition ="hide";
    			}
    		}
    	}
    	// The order in J2 is column subtotal, row subtotal, row grand total, column grand total.
    	// Example: the defaults give "last|last|last|last"; rowTotal set to "none" alone gives
    	// "last|hide|last|last".
    	List<String> configtotals = Arrays.asList(colSubTotalsPosition,rowSubTotalsPosition,rowGrandTotalsPosition,colGrandTotalsPosition);
        configSheet.getRange("A"+startRow).setValue(pivotType);
        configSheet.getRange("J"+startRow).setValue(String.join("|", configtotals));
        
        // Rows, column and values information
        
    	Map<Integer,ClientSelection> rows = new HashMap<>();
    	Map<Integer,ClientSelection> cols = new HashMap<>();
    	Map<Integer,ClientSelection> vals = new HashMap<>();
    	Map<Integer,ClientSelection> filters = new HashMap<>();
    	String metaDateFormat =null;
    	String metaDateTimeFormat = null;
    	String metaIntegerFormat = null;
    	String metaDecimalFormat = null;
    	
    	// index is the fallback sequence. It counts only selections that get past the hidden
    	// check. A hidden selection without a client formula is skipped before index advances, so
    	// it reserves no position.
    	int index = 0;
        for(ClientSelection clientSelection : clientQueryModel.getSelections() )
        {
        	Map<String, Object> csProp = clientSelection.getProperties();
        	boolean hiddenColumn = false;
        	boolean clientFormulaExist = false;        	
			// A hidden selection is still laid out in the pivot when it carries a non-blank
			// clientFormula.
			if (clientSelection != null ) {
				if( csProp != null ) {
					if (csProp.get("hdn") != null) {
						hiddenColumn = (boolean) csProp.get("hdn");
					}
					if (StringUtils.isNotBlank((String) csProp.get("clientFormula"))) {
						clientFormulaExist = true;
					}
					if (hiddenColumn && !clientFormulaExist) {
						continue;
					}
				}
			}
			String dimension = null;
            if( isOper ) {
            	if( !utilsExcel.isEmptyorNull(csProp.get("pivot_dimension"))) {
            		dimension = (String) csProp.get("pivot_dimension") ;
            	}
            }else {
            	dimension = clientSelection.getDimension();
            }
            // An explicit pivot_sequence wins; otherwise the running index is used. For example,
            // three kept selections with no pivot_sequence get 0, 1 and 2. These sequences are the
            // map keys, so two selections with the same sequence in one area leave only the later
            // one.
            int sequence = 0;
            if( csProp.containsKey("pivot_sequence") && !utilsExcel.isEmptyorNull(csProp.get("pivot_sequence"))) {
            	sequence = (Integer)csProp.get("pivot_sequence");
            }else {
            	sequence = index;
            }
            String gridFitlerProp = "grntf";
            // A true grntf flag sends the selection to filters only. It then skips format
            // defaulting and dimension placement, but still advances index.
            if( csProp.containsKey(gridFitlerProp) && !utilsExcel.isEmptyorNull(csProp.get(gridFitlerProp)) && (boolean)csProp.get(gridFitlerProp)) {
            	   filters.put(sequence,clientSelection);
            	   index++;
            	   continue;
            }
            String datatype = "STRING";
            Object type = csProp.get("datatype");
            if( type instanceof DataType) {
            	datatype = ((DataType)type).getName();
            }else {
            	datatype =(String)type;
            }
            // A default is chosen only when fmt is absent or empty, keyed by datatype. The model's
            // metaobject format (dpmo, dtmo, ipmo, cpmo) is used first, then a fixed pattern. Each
            // lookup is cached for the rest of this call; a null result leaves the cache null, so
            // the lookup is retried. Other datatypes, such as STRING, get "". The chosen value is
            // written back into the caller's selection properties.
            String colFormat = "";
            if( utilsExcel.isEmptyorNull(csProp.get("fmt"))) {
            	if("DATE".equals(datatype)) {
            		if( metaDateFormat == null) {
            			colFormat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "dpmo");
            			metaDateFormat = colFormat;
            		}else {
            			colFormat = metaDateFormat;
            		}
                	if( StringUtils.isEmpty(colFormat)) {
                		colFormat = "MM/dd/yyyy";
                	}
                }else if("DATETIME".equals(datatype)) {
                	if( metaDateTimeFormat == null ) {
                		colFormat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "dtmo");
                		metaDateTimeFormat = colFormat;
                	}else {
                		colFormat = metaDateTimeFormat;
                	}
                	if( StringUtils.isEmpty(colFormat)) {
                		colFormat = "MM/dd/yyyy hh:mm:ss a";
                	}
                
                }
            	else if("INTEGER".equals(datatype)) {
                	
                	if( metaIntegerFormat == null ) {
                		colFormat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "ipmo");
                		metaIntegerFormat = colFormat;
                	}
                	else {
                		colFormat = metaIntegerFormat;
                	}
                	if( StringUtils.isEmpty(colFormat)) {
                		colFormat = "#,##0";
                	}
                    
                }else if("DECIMAL".equals(datatype)) {
                	if( metaDecimalFormat == null ) {
                		colFormat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "cpmo");
                		metaDecimalFormat = colFormat;
                	}else {
                		colFormat = metaDecimalFormat;
                	}
                	if( StringUtils.isEmpty(colFormat)) {
                		colFormat = "#,##0.00";
                	}
                	
                }
            	clientSelection.getProperties().put("fmt", colFormat );
                
            }
            // A null dimension, or any value other than ROW, COL, VAL or VALUE, leaves the
            // selection out of every pivot area, though index still advances.
            if( dimension != null) {
	            if( "ROW".equals(dimension)) {
	            	rows.put(sequence, clientSelection);
	            }else if( "COL".equals(dimension)) {
	            	cols.put(sequence, clientSelection);
	            }else if( "VAL".equals(dimension) || "VALUE".equals(dimension)) {
	            	vals.put(sequence, clientSelection);
	            }
            }
            index++;
        }
        // Filter removal must precede the inserts, so a field chosen as a grid filter appears only
        // in columns F and G and not also as a row, column or value.
        processFieldsforGridFitler(rows,cols,vals,filters);
        insertRowandColumns(configSheet, rows,"B","C");
        insertRowandColumns(configSheet, cols,"D","E");
        insertRowandColumns(configSheet, filters,"F","G");
        index = startRow;
        // The TreeMap orders value fields by ascending sequence. Rows are written from H2/I2
        // downward without gaps, so sequences 3 and 7 land in rows 2 and 3.
        Map<Integer,ClientSelection> sortColumns = new TreeMap<Integer,ClientSelection>(vals);
        for (Map.Entry<Integer, ClientSelection> entry : sortColumns.entrySet()) {  
        	ClientSelection clientSelection = entry.getValue();
        	String labelRange = "H"+index;
        	String valueRange = "I"+index;
        	Map<String, Object> csProp = clientSelection.getProperties();
        	String datatype = null;
        	Object type = csProp.get("datatype");
        	if( type instanceof DataType) {
        		datatype = ((DataType)type).getName();
        	}else {
        		datatype =  (String)type;
        	}
            String summary;
            // The aggregation is taken from the first present source: pivot_aggregation, then a
            // non-blank aggregation string, then an AggregationType's code, then the selection's
            // own getAggregation.
            if (StringUtils.isNotBlank((String)csProp.get("pivot_aggregation"))) {
            	summary = (String) csProp.get("pivot_aggregation");
            } else if (csProp.get("aggregation") instanceof String && StringUtils.isNotBlank((String)csProp.get("aggregation"))) {
            	summary = (String) csProp.get("aggregation");
            }else if(csProp.get("aggregation") instanceof AggregationType) {
            	summary = ((AggregationType)csProp.get("aggregation")).getCode();
            }else {
            	summary = clientSelection.getAggregation();
            }
            String aligment = "left";
            // An explicit aln wins. Otherwise INTEGER and DECIMAL values align right and
            // everything else aligns left. The value is lower-cased when stored.
            if( utilsExcel.isEmptyorNull(csProp.get("aln"))) {
            	 if( "INTEGER".equals(datatype)  || "DECIMAL".equals(datatype) ) {
            		 aligment = "right";
            	 }
            } else
            {
            	aligment = (String) csProp.get("aln");
            }
            String colFormat = "";
            if (csProp.containsKey("fmt")) {
            	colFormat = (String) csProp.get("fmt");
            }
            //escape the % character
            colFormat = colFormat.replaceAll("%", "\\\\%");

            if(StringUtils.isNotEmpty(colFormat) && "DATE".equals(datatype) || "DATETIME".equals(datatype)) {
            	colFormat = ExcelUtils.getExelDateFormat(colFormat);
            }
            
            // A missing or empty cw gives 18. An Integer is used as is; any other value is read as
            // a Double and rounded, so 24.6 becomes 25.
            int columnWidth =  utilsExcel.isEmptyorNull(csProp.get("cw")) ? 18 : 
            	  csProp.getOrDefault("cw",18) instanceof Integer ?  (Integer)csProp.getOrDefault("cw",18) : (int)Math.round((Double)csProp.getOrDefault("cw",18));
            boolean shownegative =  utilsExcel.isEmptyorNull(csProp.get("nnbr")) ? false : (boolean) csProp.getOrDefault("nnbr",false);
            // The value entry is summary|alignment|width|No|format~negative|Y followed by the four
            // getPivotProps fields. Example: "SUM|right|1|No|#,##0.00~n|Y" and then those four.
            List<String> valueList = new ArrayList<>();
            valueList.add(summary);
            valueList.add(aligment.toLowerCase());
            // Width is stored in tens by integer division: 18 gives "1", 25 gives "2" and 9 gives
            // "0".
            valueList.add(columnWidth/10+"");
            valueList.add("No");
            // Format and negative flag are joined with "~". "#,##0.00" with nnbr true gives
            // "#,##0.00~y". A format of exactly "0" always gives "#~n", whatever nnbr says.
            valueList.add(colFormat.equals("0") ? "#~n" :  colFormat +"~"+ (shownegative ? "y" : "n") );
            valueList.add("Y");
            //----Pivot model properties
            valueList = getPivotProps(csProp,valueList);
            
            configSheet.getRange(labelRange).setValue(clientSelection.getName());
            configSheet.getRange(valueRange).setValue(String.join("|", valueList));
            index++;
        }
        
        // This block lists the name and datatype of each visible DATE or DATETIME selection in Q
        // and R, from row 2. Here hidden selections are skipped even when they carry a client
        // formula, unlike in the first loop.
        index = 2;
        for(ClientSelection clientSelection : clientQueryModel.getSelections() )
        {
        	boolean hiddenColumn = false;
			if (clientSelection != null) {
				if (clientSelection.getProperties() != null) {
					if (clientSelection.getProperties().get("hdn") != null) {
						hiddenColumn = (boolean) clientSelection.getProperties().get("hdn");
					}
				}
				if (hiddenColumn) {
					continue;
				}
			}
        	String labelRange = "Q"+index;
        	String valueRange = "R"+index;
        	Map<String, Object> csProp = clientSelection.getProperties();
        	String datetype = null;
        	Object type = csProp.get("datatype");
        	if( type instanceof DataType) {
        		datetype = ((DataType)type).getName();
        	}else {
        		datetype = (String)type;
        	}
        	if( !("DATE".equals(datetype) || "DATETIME".equals(datetype)) ) {
        		continue;
        	}
        	configSheet.getRange(labelRange).setValue(clientSelection.getName());
            configSheet.getRange(valueRange).setValue(datetype);
            index++;    
        }
        
    	INames names = sWorkbook.getNames();
    	// Registers the name "_1.Configs" over A1:U80 of the config sheet. getNameTag splits names
    	// on dots, so a lookup for "Configs" would find it.
    	names.add("_1."+"Configs", "="+configSheet.getRange("A1:U80"));
        
        sWorkbook = addRawSheetdata( sWorkbook, clientQueryModel);
            	
    	// Re-activates whichever sheet the template left active, so the saved file opens on that
    	// sheet.
    	com.grapecity.documents.excel.IWorksheet activeSheet = sWorkbook.getWorksheets().get(sWorkbook.getActiveSheet().getName());
    	activeSheet.activate();
    	logger.debug("Sheet {} has been set as active sheet according to the Template.", sWorkbook.getActiveSheet().getName());

		return sWorkbook;
	}

    /**
     * For each filter field, drops every row, column and value entry with exactly the same name;
     * the comparison is case-sensitive.
     */
    private void processFieldsforGridFitler(Map<Integer, ClientSelection> rows, Map<Integer, ClientSelection> cols, Map<Integer, ClientSelection> vals,
			Map<Integer, ClientSelection> filters) {
		for (Map.Entry<Integer, ClientSelection> entry : filters.entrySet()) {
			ClientSelection clientSelection = entry.getValue();
			String labelName = clientSelection.getName();
			removeExistingFieldsDuetoExistsInFilter(labelName, rows);
			removeExistingFieldsDuetoExistsInFilter(labelName, cols);
			removeExistingFieldsDuetoExistsInFilter(labelName, vals);
		}
	}

	/**
	 * Removal goes through the iterator, because removing from the map directly while iterating
	 * its entry set would throw ConcurrentModificationException. All matching entries are removed,
	 * not just the first.
	 */
	private void removeExistingFieldsDuetoExistsInFilter(String fieldName, Map<Integer, ClientSelection> records) {
		Iterator<Map.Entry<Integer, ClientSelection>> iterator = records.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, ClientSelection> entry = iterator.next();
			ClientSelection clientSelection = entry.getValue();
			String labelName = clientSelection.getName();
			if (labelName.equals(fieldName)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Counts visible columns first; a column is hidden by its hdn flag or by a non-blank
	 * clientFormula. finalColumns sizes both re-added names. For the header anchor and then the
	 * data anchor, it reads the name's target, deletes the name, re-adds it over the anchor row,
	 * and fills one cell per visible selection. getNameTag returns null when a tag is missing, and
	 * the result is used directly, so a template without either tag makes the analysis export
	 * fail.
	 */
	private com.grapecity.documents.excel.Workbook addRawSheetdata(com.grapecity.documents.excel.Workbook sWorkbook,
			ClientQueryModel clientQueryModel) {
    	String rawSheetname = TemplateVariableType.SheetRawData.getValue();
		com.grapecity.documents.excel.IWorksheet rawSheet = sWorkbook.getWorksheets().get(rawSheetname);
		int noOfColumns = clientQueryModel.getSelections().size();
		boolean[] hideColumns = new boolean[noOfColumns];
		int colcurPos = 0;
		int finalColumns = 0;
		for (int i = 0; i < noOfColumns; i++) {
			ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
			if (clientSelection != null) {
				if (clientSelection.getProperties() != null) {
					if (clientSelection.getProperties().get("hdn") != null) {
						hideColumns[i] = (boolean) clientSelection.getProperties().get("hdn");
					}
				}
				if (StringUtils.isNotBlank((String)clientSelection.getProperties().get("clientFormula"))) {
					hideColumns[i] = true;
				}
				if (!hideColumns[i]) {
					hideColumns[i] = false;
					finalColumns++;
				}
			}
		}
		
		String KeyHeaderName = TemplateVariableType.TableHeader.getValue();
		String KeyDataName = TemplateVariableType.ReportData.getValue();
		String reportNameRange = null;
		String fullRange = null;
		com.grapecity.documents.excel.INames names = sWorkbook.getNames();

		//Adding Table Header in Raw excel sheet
		com.grapecity.documents.excel.IName tableHeaderTag = getNameTag(names, KeyHeaderName);
		com.grapecity.documents.excel.IName ReportDataTag =  getNameTag(names, KeyDataName);
		
		// The name and its target are captured before delete, so the same name can be re-added
		// below over the widened range.
		String tableHeaderName = tableHeaderTag.getName();
		fullRange = tableHeaderTag.getRefersTo();
		tableHeaderTag.delete();
		
		String tableHeaderRange = getActualCellRange(fullRange);
		com.grapecity.documents.excel.IStyle tableHeaderStyle = sWorkbook.getStyles().get(KeyHeaderName + "Style");
		
		// rowPos and colPos are the anchor's row and column indexes, in the form CellIndexToName
		// takes.
		int rowPos = rawSheet.getRange(tableHeaderRange).getRow();
		int colPos = rawSheet.getRange(tableHeaderRange).getColumn();
		logger.debug("TableHeader : Row = {}, Column ={}", rowPos, colPos);
		
		String startRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,colPos>0?colPos-1:colPos);
		String endRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,finalColumns - 1 );
		
		names.add(tableHeaderName, "="+rawSheet.getRange(startRange + ":" + endRange) );
		
		// Header cells are packed from column index 0 in selection order, whatever column the
		// anchor sits in. A hidden selection's continue skips the colcurPos increment, so it
		// leaves no gap, while a null selection still advances. Example: visible, hidden, visible
		// fills columns A and B.
		colcurPos = 0;
		for (int i = 0; i < noOfColumns; i++) {
			ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
			if (clientSelection != null) {
				if (hideColumns[i]) {
					continue;
				}
				hideColumns[i] = false;
				String colRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos, colcurPos);
				rawSheet.getRange(colRange).setValue(clientSelection.getName());

				if (tableHeaderStyle != null) {
					rawSheet.getRange(colRange).setStyle(tableHeaderStyle);
				}
			}
			colcurPos = colcurPos + 1;
		}

		//Adding Data Range in Raw excel sheet
	
		String ReportDataName = ReportDataTag.getName();
		fullRange = ReportDataTag.getRefersTo();
		ReportDataTag.delete();
		
		String dataRange = getActualCellRange(fullRange);
		com.grapecity.documents.excel.IStyle dataStyle = sWorkbook.getStyles().get(KeyDataName + "Style");
		
		rowPos = rawSheet.getRange(dataRange).getRow();
		colPos = rawSheet.getRange(dataRange).getColumn();
		logger.debug("DataRange : Row = {}, Column ={}", rowPos, colPos);
		
		startRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,colPos>0?colPos-1:colPos);
		endRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,finalColumns - 1 );
		
		names.add(ReportDataName, "="+rawSheet.getRange(startRange + ":" + endRange).toString() );
		
		colcurPos = 0;
		for (int i = 0; i < noOfColumns; i++) {
			ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
			if (clientSelection != null) {
				if (hideColumns[i]) {
					continue;
				}
				hideColumns[i] = false;
				String colRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos, colcurPos);
				
					// The placeholder uses the original selection index, not the packed position.
					// With selection 1 hidden, selection 2's "${COL2}" sits in column B.
					rawSheet.getRange(colRange).setValue("${COL" + i + "}");
			
				if (dataStyle != null) {
					rawSheet.getRange(colRange).setStyle(dataStyle);
				}
			}
			colcurPos = colcurPos + 1;
		}
		
		return sWorkbook;
	}

    /**
     * Returns the first workbook name that has a dot-separated segment equal to searchTag. For
     * example, "_3.X" and "X" both match "X", while "XY" does not. Returns null when nothing
     * matches.
     */
    private com.grapecity.documents.excel.IName getNameTag(com.grapecity.documents.excel.INames names, String searchTag) {
    	for( int  i=0; i< names.getCount(); i++) {
    		com.grapecity.documents.excel.IName name = names.get(i);
    		String rangeName = name.getName();
    		if(StringUtils.isNotEmpty(rangeName)) {
    			String[] rangeSplit = rangeName.split("[.]");
    			for( String tag : rangeSplit) {
    				if(searchTag.equals(tag)) {
    					return name;
    				}
    			}
    		}
    	}
		return null;
	}

	/**
	 * Ordering buffer with ascending sequence order. insertRowandColumns and the value loop in
	 * getWorkbook each build their own local TreeMap, which returns entries by ascending
	 * sequence, so nothing carries over between sections or calls.
	 */
	Map<Integer,ClientSelection>  sortColumns = new TreeMap<Integer,ClientSelection>(new Comparator<Integer>() {
			    @Override
			    public int compare(Integer o1, Integer o2) {
			    	return o1.compareTo(o2);
			    }
    });
    
	/**
	 * Writes one config row per selection, from row 2 and in ascending sequence, into the label
	 * and value columns given. The value is sort|format|flag followed by the getPivotProps fields.
	 * Example: no srtpe, no pivot_sort and fmt "#,##0" give "ASC|#,##0|y" and then those four.
	 */
	private void insertRowandColumns(com.grapecity.documents.excel.IWorksheet configSheet , Map<Integer,ClientSelection> columns,String label, String orderBy) {
		
		int index = 2;
		Map<Integer,ClientSelection> sortColumns = new TreeMap<Integer,ClientSelection>(columns);
        for (Map.Entry<Integer, ClientSelection> entry : sortColumns.entrySet()) {  
        	ClientSelection selection = entry.getValue();
        	String labelRange = label+""+index;
        	String orderByRange = orderBy+""+index;
        	Map<String, Object> csProp =  selection.getProperties();
        	String orderByValue = (String)csProp.get("pivot_sort");
        	// srtpe, when present, overrides pivot_sort. A null srtpe means ASC, an enum gives its
        	// name, and a string is used as is. Having neither, or an empty value, also falls back
        	// to "ASC".
        	if( csProp.containsKey("srtpe") ) {
        		Object sort = csProp.get("srtpe") != null ? csProp.get("srtpe") : ReportColumn.SortType.ASC;
				if( sort instanceof ReportColumn.SortType ) {
        			ReportColumn.SortType stype = (ReportColumn.SortType)sort;
            		orderByValue =  stype.name();
            	}else {
            		orderByValue =(String) csProp.get("srtpe");
            	}
        	}
        	if(StringUtils.isEmpty(orderByValue)) {
        		orderByValue = "ASC";
        	}
        	List<String> valueList = new ArrayList<>();
        	valueList.add(orderByValue);
        	// A missing format, or exactly "0", is stored as "#" with flag "n". Any other format
        	// is stored with its percent signs escaped and the flag "y".
        	String colFormat = utilsExcel.isEmptyorNull(csProp.get("fmt") ) ? null : (String) csProp.getOrDefault("fmt",null) ;
        	 if( colFormat != null && (!colFormat.equals("0")) ) {
	            	//escape the % character
	            colFormat = colFormat.replaceAll("%", "\\\\%");
             }else {
            	 colFormat = "#";
             }
        	valueList.add(colFormat);
        	if( colFormat.equals("#") || colFormat.equals("0")) {
        		valueList.add("n");
        	}else {
        		valueList.add("y");
        	}
            valueList = getPivotProps(csProp,valueList);
            configSheet.getRange(labelRange).setValue(selection.getName());
            configSheet.getRange(orderByRange).setValue(String.join("|", valueList));
            index++;
        }
	}

	/**
	 * Appends, in fixed order, showValue, the client formula after utilsExcel parses it, baseField
	 * and baseItem. Nulls become empty strings, so positions stay fixed when the joined string is
	 * split on "|". It adds to the list passed in and returns that same list.
	 */
	private List<String> getPivotProps(Map<String, Object> csProp, List<String> valueList) {
		String showValue = (String)csProp.get("showValue");
        valueList.add(showValue!= null ? showValue : "" );
		String clientFormula = utilsExcel.parseClientFromula((String)csProp.get("clientFormula"));
        valueList.add(clientFormula!= null ? clientFormula : "" );
        String baseField = (String)csProp.get("baseField");
        valueList.add(baseField!= null ? baseField : "" );
        String baseItem = (String)csProp.get("baseItem");
        valueList.add(baseItem!= null ? baseItem : "" );
		return valueList;
	}
	

	/**
	 * Fills the output sheet directly. A null stream is rejected, and that error is also rethrown
	 * wrapped. Anchors are handled in order: report header, table header, then data. A failure in
	 * either of the first two is logged and skipped; a failure at the data step aborts the export.
	 * The header step fills columnsInfo, which the data step needs to translate client formulas,
	 * so the header step must run first.
	 */
	public ByteArrayOutputStream generateDDRYargTemplate(InputStream defaultTemplateStream, ClientReport report, int position) {

        ClientQueryModel clientQueryModel = report.getClientQueryModel();

        try {
         
        	if( defaultTemplateStream == null) {
                throw new RuntimeException("default template for excel doesn't exist");
            }else {

                String sheetName = TemplateVariableType.SheetOutput.getValue();
                                
                int noOfColumns = clientQueryModel.getSelections().size();
                String[] clientFormula = new String[noOfColumns];
                Map<String, Integer> columnsInfo = new HashMap<>();
                boolean[] hideColumns = new boolean[noOfColumns];
                String[] dataBgColor = new String[noOfColumns];

                String reportNameRange = null;
                int finalColumns = 0;
                // The per-selection arrays are indexed by original position. Unlike in
                // addRawSheetdata, a column with a client formula stays visible here and gets a
                // formula cell.
                for (int i=0; i<noOfColumns; i++ ){
                    ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
                    if( clientSelection != null) {
                    	 if( clientSelection.getProperties() != null ) {
                    		if( clientSelection.getProperties().get("hdn") != null ) {
                    			 hideColumns[i] = (boolean)clientSelection.getProperties().get("hdn");
                    		 }
                    	 }
                    	 if( clientSelection.getProperties() != null && clientSelection.getProperties().containsKey("clientFormula")) {
                    		 clientFormula[i] = (String)clientSelection.getProperties().get("clientFormula");
                    	 }
                    	 if( clientSelection.getProperties() != null && clientSelection.getProperties().containsKey("bgclr")) {
                    		 dataBgColor[i] = (String)clientSelection.getProperties().get("bgclr");
                    	 }
                    	 if(!hideColumns[i]) {
                             hideColumns[i] = false;
                    	    finalColumns = finalColumns + 1;
                        }
                    }
                }

                com.grapecity.documents.excel.Workbook workbook = utilsExcel.getWorkbook(defaultTemplateStream);

                String KeyReportName = TemplateVariableType.ReportHeader.getValue();
                String KeyHeaderName = TemplateVariableType.TableHeader.getValue();
                String KeyDataName = TemplateVariableType.ReportData.getValue();


                com.grapecity.documents.excel.IWorksheet reportOutput = workbook.getWorksheets().get(sheetName);

                if( reportOutput != null ) {

                	com.grapecity.documents.excel.INames names = workbook.getNames();
                	logger.debug("Total NameRange formulae :{}" , names.getCount());
                	String fullRange = null;
                    try {
                    	try {
                    		// The named range is tried first. Any exception, including a missing
                    		// name, falls back to a cell holding ${KEY}. If that also fails, the
                    		// outer catch logs the problem and the export continues without the
                    		// report name.
                    		fullRange = names.get(KeyReportName).getRefersTo() ;
                    		reportNameRange = getActualCellRange(fullRange);
                    		names.get(KeyReportName).delete();
                    	}
                    	catch(Exception e) {
                    		logger.error("Couldn't find the {} so searching in cells of used range.", KeyReportName );
                    		fullRange = findRange(KeyReportName, reportOutput);
                    		reportNameRange = getActualCellRange(fullRange);
                    	}
                        reportOutput.getRange(reportNameRange).setValue(report.getName());
                        // The anchor is re-added under the report-header key prefixed with "_2.",
                        // pointing at the same target it had before.
                        names.add("_2."+KeyReportName, fullRange);
                    }catch(Exception e)
                    {
                        logger.error("Couldn't find the {} , so continuing ", KeyReportName );
                    }

                    try{
                    	try {
                    		fullRange = names.get(KeyHeaderName).getRefersTo();
                    		names.get(KeyHeaderName).delete();
                    	}
                    	catch (Exception e) {
                    		logger.error("Couldn't find the {} so searching in cells of used range.", KeyHeaderName );
                    		fullRange = findRange(KeyHeaderName, reportOutput);
                    	}
                    	String tableHeaderRange = getActualCellRange(fullRange);
                    	com.grapecity.documents.excel.IStyle tableHeaderStyle = workbook.getStyles().get(KeyHeaderName + "Style");
    	            	int rowPos = reportOutput.getRange(tableHeaderRange).getRow();
    	            	int colPos = reportOutput.getRange(tableHeaderRange).getColumn();
    	            	logger.debug("TableHeader : Row = {}, Column ={}", rowPos, colPos);
    	            	
                    	String startRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,colPos>0?colPos-1:colPos);
	                	String endRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,finalColumns - 1 );
	                	// The header name is re-added, prefixed with "_3.", spanning finalColumns
	                	// columns of the header row.
	                	names.add("_3."+KeyHeaderName, "="+reportOutput.getRange(startRange + ":" + endRange) );
	                    
	                	int colcurPos = 0;
	                	for (int i=0; i<noOfColumns; i++) {
	                	    ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
	                		if( clientSelection != null) {
	                			if( hideColumns[i] ) {
	                        	continue;
	                    	  }
	                		  hideColumns[i] = false;
	                   		  String colRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,colcurPos);
	                   		  reportOutput.getRange(colRange).setValue(clientSelection.getName());
	                   		  // columnsInfo maps each visible column name to its packed column
	                   		  // index, for parseExcelClientFromula on the data row. If two
	                   		  // selections share a name, the later one's index replaces the
	                   		  // earlier.
	                   		  columnsInfo.put(clientSelection.getName(),colcurPos );
	                   		
	                   		 if(tableHeaderStyle!= null) {
	                             reportOutput.getRange(colRange).setStyle(tableHeaderStyle);
	                         }
	                        } 
	                	colcurPos =  colcurPos + 1;	
                    }
                }catch(Exception e)
                    {
                        logger.error("Couldn't find the {} , so continuing ", KeyHeaderName );
                    }

                    // There is no local outer catch here. If both the name and the ${KEY} cell are
                    // missing, getActualCellRange receives null, and the whole export fails with a
                    // RuntimeException.
                    try {
                    	fullRange = names.get(KeyDataName).getRefersTo();
                    	names.get(KeyDataName).delete();
                    }catch (Exception e) {
                    	logger.error("Couldn't find the {} so searching in cells of used range.", KeyDataName );
                    	fullRange = findRange(KeyDataName, reportOutput);
                    }
                    String dataRange = getActualCellRange(fullRange);
                    com.grapecity.documents.excel.IStyle dataStyle =  workbook.getStyles().get(KeyDataName+"Style");
    	            	
                    int rowPos = reportOutput.getRange(dataRange).getRow();
    	            int colPos = reportOutput.getRange(dataRange).getColumn();
    	            logger.debug("DataRange : Row = {}, Column ={}", rowPos, colPos);
    	            	
    	            String startRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,colPos>0?colPos-1:colPos);
    	            String endRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos,finalColumns - 1 );
    	            names.add("_4."+KeyDataName, "="+reportOutput.getRange(startRange + ":" + endRange).toString() );
                    int colcurPos = 0;
                    for (int i = 0; i < noOfColumns; i++) {
                    	ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
                    	if( clientSelection != null) {
                    		 if( hideColumns[i] ) {
                    	       	continue;
                    	   	  }
                    		  hideColumns[i] = false; 
                    		  String colRange = com.grapecity.documents.excel.CellInfo.CellIndexToName(rowPos, colcurPos);
                    		  // A formula column gets an Excel formula built from its client
                    		  // formula, columnsInfo and the data row. Every other column gets the
                    		  // ${COLi} placeholder with its original selection index.
                    		  if(StringUtils.isNotBlank(clientFormula[i])) 
                    		  {
                    			  String modifiedFormula = utilsExcel.parseClientFromula(clientFormula[i]);
                    			  String excelFormula = utilsExcel.parseExcelClientFromula(modifiedFormula ,columnsInfo,rowPos );
                    			  reportOutput.getRange(colRange).setFormula(excelFormula);
                    			  logger.debug("Excel formula {} applied to {}",excelFormula,colRange);

                    		  }else {
                    			  reportOutput.getRange(colRange).setValue("${COL" + i + "}");  
                    		  }

                    		  // A bgclr value gets its own workbook style named "orbitStyle" plus
                    		  // the selection index, filled with the colour of "#" plus bgclr.
                    		  // That style takes the place of the template's data style for that
                    		  // cell.
                    		  if(dataBgColor[i] != null) 
                    		  {
                    			  //Apply bgcolor to each cell
                    			  com.grapecity.documents.excel.IStyle style  = workbook.getStyles().add("orbitStyle"+i);
                    			  style.getInterior().setColor(utilsExcel.hex2Rgb("#"+dataBgColor[i]));
                    			  reportOutput.getRange(colRange).setStyle(style);
                             }else {
                            	 if( dataStyle!= null) {
                              	    reportOutput.getRange(colRange).setStyle(dataStyle);
                                  }
                             }
                    	}
                    	colcurPos =  colcurPos + 1;
                       }
                    //apply all column wise formatting
                    utilsExcel.applyAllFormats(reportOutput, clientQueryModel,rowPos + 1,rowPos +1,hideColumns);
                }

                // Grid and oper exports, compared case-insensitively, drop the raw data sheet when
                // the template has one.
                if( clientQueryModel.getReportType().equalsIgnoreCase("grid") || clientQueryModel.getReportType().equalsIgnoreCase("oper")) {
                	com.grapecity.documents.excel.IWorksheet rawData = workbook.getWorksheets().get(TemplateVariableType.SheetRawData.getValue());
                	if( rawData != null) {
                	   rawData.delete();
                	   logger.debug("Removed RawSheet from workbook when direct exporting excel from datareport ..");
                	}
                }
                
                com.grapecity.documents.excel.IWorksheet activeSheet = workbook.getWorksheets().get(workbook.getActiveSheet().getName());
                activeSheet.activate();
                logger.debug("Sheet {} has been set as active sheet according to the Template.", workbook.getActiveSheet().getName());

               ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
               // Saved without an explicit format, unlike the analysis path, which always saves as
               // Xlsm.
               workbook.save(outputStream);
               return outputStream;
            }

        } catch (Exception e) {
            throw new RuntimeException("Error when generating default yarg excel template for report. Error=>" + e.toString());
        }
    }

	private static String findRange(String findValue,com.grapecity.documents.excel.IWorksheet worksheet) {
		// Scans the used range's values for a cell whose text is exactly ${KEY}. Returns a
		// sheet-qualified reference such as =Sheet1!B3, or null when none matches. Row and column
		// start at the used range's top-left cell, and only String cells can match.
		Object[][] data = (Object[][])worksheet.getRange(getActualCellRange(worksheet.getUsedRange().toString() )).getValue();
		int row = worksheet.getUsedRange().getRow();
		int col = 0;
		for(  Object[] root : data) {
			col = worksheet.getUsedRange().getColumn();
			for( Object rec : root) {
				if( ("${"+ findValue+"}").equals(rec)) {
					logger.debug("Found Cell for {} at {}" , findValue, com.grapecity.documents.excel.CellInfo.CellIndexToName(row,col));
					return '='+worksheet.getName()+"!"+ com.grapecity.documents.excel.CellInfo.CellIndexToName(row,col);
				}
				col++;
			}
			row++;
		}
		return null;
	}

	/**
	 * Keeps everything after the first "!": "=Sheet1!B3" gives "B3". With no "!", indexOf gives
	 * -1, so the whole string is returned unchanged, and "B3:D3" stays "B3:D3".
	 */
	private static String getActualCellRange(String range) {
		return range.substring(range.indexOf("!") + 1, range.length());
    }
}
