package com.mivirel.reporting.publisher.chart;

import com.google.gson.Gson;
import com.haulmont.yarg.formatters.factory.DefaultFormatterFactory;
import com.haulmont.yarg.formatters.impl.doc.connector.OfficeIntegration;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.reporting.DataExtractorImpl;
import com.haulmont.yarg.reporting.ReportOutputDocument;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.Report;
import com.haulmont.yarg.structure.ReportOutputType;
import com.haulmont.yarg.structure.ReportTemplate;
import com.haulmont.yarg.structure.impl.ReportImpl;
import com.haulmont.yarg.structure.impl.ReportTemplateImpl;
import com.haulmont.yarg.structure.xml.impl.DefaultXmlReader;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherReport;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.service.YargPublisherService;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Fills chart data in a docx template. Band markers in the body are paired with charts, each
 * chart's embedded xlsx is filled by YARG, and the chart XML caches are rewritten from that xlsx.
 * The result is then run through YARG into the requested output.
 */
@Service
public class ChartProcessorService {

	private final Logger logger = LoggerFactory.getLogger(ChartProcessorService.class);
	
	@Autowired
	private ReportingProperties reportingProperties;

    @Autowired
    private XStreamSerializationServiceImpl xStreamSerializationServiceImpl;
    
    @Autowired
	private YargPublisherService yargPublisherService;

	@Autowired
	private QueryResultService queryResultService;
	
	/**
	 * One injected factory is shared by every report run in this service.
	 */
	@Autowired
	private DefaultLoaderFactory orbitCubaLoaderFactory;

	
	/**
	 * Running Template with bands all data which are in bands
	 * 
	 * @param clientQueryModel
	 *            all results of query and user fillup constraints data
	 * @return Istrue or False
	 */
	public boolean process(Long processId, ClientQueryModel clientQueryModel, Template template, String outputType, String outputPath, OutputStream outputStream) {
		boolean docProcessdone = false;
		Map<String, DocxData> docxDatalistMap = new HashMap<String, DocxData>();
		DocxData dataobj = null;
		File zippedFile = null;
		File resultTemplate = null;
		String templatePath = null;
		try {
			if (template == null) {
				String errorlog = "Error with the template, please try again.";
				throw new RuntimeException(errorlog);
			} else {
				logger.debug("getting clone of template in temp folder");
				File cloneTemplatePathFile = new File(getClonedTemplatePath(template, processId));
				logger.debug("Clone is done at {}",cloneTemplatePathFile.getPath());
				/** Rename an Zip to get File Folder **/
				File cloneTemplateZipPathFile = changeExtension(cloneTemplatePathFile, ".zip");
				// The same processId folder holds the clone, every extracted entry and the final
				// docx. Entries are read straight from this renamed zip.
				boolean renamed = cloneTemplatePathFile.renameTo(cloneTemplateZipPathFile);
				logger.debug("Zip file renamed {}",renamed);
				zippedFile = new File(cloneTemplateZipPathFile.getAbsolutePath());
			}
			// The map is keyed by band name. If no complete band and chart pair is found, the
			// template goes through the plain publisher path below.
			boolean getDocBands = isBandsExistsinDocx(zippedFile, dataobj, docxDatalistMap);
			if(getDocBands) {
				if (getChartPathsfromXML(zippedFile, docxDatalistMap)) {
					if (getXlsxPathsfromXML(zippedFile, docxDatalistMap)) {
						/* Printing List of Objects for Testing * */
						MapsList(docxDatalistMap);
								
						/* yargDataLoader Execution to run band by band */
						yargDataLoadertoXlsx(clientQueryModel, zippedFile, docxDatalistMap);

						// The renamed file keeps the chart edits made to the zip. zippedFile still
						// names the old .zip path afterwards and is only used for its parent
						// folder.
						templatePath = retrieveDocx(zippedFile, processId);
						if (templatePath != null) {
							resultTemplate = new File(templatePath);
							//initialize outputstream if not available
							if(outputStream == null) {
								// Whether or not the caller supplied it, the stream is flushed and
								// closed in finally.
								outputStream = new FileOutputStream(outputPath);
							}
							docProcessdone = loadXlsxwithYarg(clientQueryModel, clientQueryModel.getPublisherBand(), null,
									resultTemplate, ReportOutputType.getOutputTypeById(outputType), outputStream, zippedFile);
							logger.debug("Doc Process Done : {}", docProcessdone);
						}
					}
				}
			} else {
				yargPublisherService.generatePublisherReport(clientQueryModel, template, outputType, outputPath, "docx", null);
				docProcessdone = true;
			}
		} catch (Exception e) {
			// Only the exception text is passed on. The original exception is not attached as the
			// cause.
			throw new RuntimeException(e.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					logger.error("IOException message {}",e);
				}
			}
			File processIDfolder = null;
			if (zippedFile != null) {
				// The zip's parent is the processId folder. Deleting it removes the clone,
				// extracted entries and the renamed docx together.
				processIDfolder = new File(zippedFile.getParent());
			}
			if (processIDfolder != null) {
				logger.debug("delete folder: {}", processIDfolder.getAbsolutePath());
				if (processIDfolder.exists()) {
					deleteDirs(processIDfolder);
				}
			}
		}
		return docProcessdone;
	}
	
	/**
	 * Running Yarg Data Loader and Save Data in Xlsx File , Read It and write in all Charts
	 * 
	 * @param clientQueryModel
	 *            all results of query and user fillup constraints data
	 * @param zippedFile
	 *            Zip file where docx file extracted
	 * @param docxDatalist
	 *            Band Name , Chart Path , Chart Id and Xlsx relation path comes
	 */
	private void yargDataLoadertoXlsx(ClientQueryModel clientQueryModel, File zippedFile, Map<String, DocxData> docxDatalist) {
		try {
			//3. Run YARG load XSLX from Template with related query model
			PublisherBand uiBandsBand = clientQueryModel.getPublisherBand();
			// Any exception stops the loop and is passed on, so no document is produced.
			for (PublisherBand bands : uiBandsBand.getBands()) {
				DocxData docxData = checkDocxData(bands.getName(), docxDatalist);
				if (docxData != null) {
					// Extraction must happen before the YARG run, which fills the file in place.
					// The chart read must follow the run, and the zip update must come last
					// because it deletes the local copy.
					File template = getFilefromZip(zippedFile, "word" + docxData.getXlsxPath(), true);
					boolean docProcess = loadXlsxwithYarg(clientQueryModel, bands, docxData, template, ReportOutputType.xlsx, null, zippedFile);
					logger.debug("File template process done : {}", docProcess);
					// 4. Read Xlsx Data from Template which all are already
					// Generated with YARG Loader
					writeChartXmlusingXlsxData(template, docxData, zippedFile);
					updateFileinZip(zippedFile, "word" + docxData.getXlsxPath(), template);
				}
			}
		} catch (Exception e) {
			logger.error("Exception message {}",e);
			throw new RuntimeException(e.toString());
		}
	}
	
	private String retrieveDocx(File zippedFile, Long processId) {
		File docxFile = null;
		try {
			logger.debug("File template Started " + zippedFile.getPath());
			// For example, parent "/tmp/reports/42" gives "/tmp/reports/42/42_template.docx".
			docxFile = new File(setPath(zippedFile.getParent()) + processId + "_template.docx");
			boolean renamed = zippedFile.renameTo(docxFile);
			logger.debug("File rename Done {}",renamed);
			return docxFile.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Running Yarg Data Loader and Save Data in Xlsx File
	 * 
	 * @param clientQueryModel
	 *            all results of query and user fillup constraints data
	 * @param bands
	 *            all bands inside of docx,xlsx template data
	 * @param docxData
	 *            Band Name , Chart Path , Chart Id and Xlsx relation path comes
	 * @param template
	 *            File Object of Xlsx File
	 */
	private boolean loadXlsxwithYarg(ClientQueryModel clientQueryModel, PublisherBand bands, DocxData docxData, File template,
			ReportOutputType Type, OutputStream outputStream, File zippedFile) {
		ReportOutputDocument reportOutputDocument;
		Reporting publisherReport = new Reporting();
		try {
			PublisherReport pubReport = new PublisherReport("PublisherReportRun");
			pubReport.setRootBand(bands);
			logger.debug("templateName=>{}", template.getName());
			String templateType = template.getName().substring(template.getName().lastIndexOf(".")+1);
			logger.debug("Templatetype=>{}", templateType);
			
			boolean applyFormats = true;
			// Spreadsheet templates are run without field formats, so the chart cache receives raw
			// cell values.
			if("xls".equals(templateType) || "xlsx".equals(templateType)) {
				applyFormats = false;
			}
			Map<String, Object> allQueryModels = pubReport.initializeAndGetQueryModels(clientQueryModel.getExtraParams(), applyFormats);
			//Serializing the structure as it needed
			String s = xStreamSerializationServiceImpl.getXMLString(pubReport);
			logger.debug("Cuba XML=>{}", s);
			Report tempReportDef = new DefaultXmlReader().parseXml(s);

			Map<String, ReportTemplate> map = new HashMap<>();
			map.put("DEFAULT",
					new ReportTemplateImpl("DEFAULT", "output." + templateType, "", new ByteArrayInputStream(readBytesFromFile(template.getPath())), Type));

			ReportImpl report = new ReportImpl(tempReportDef.getName(), map, tempReportDef.getRootBand(), tempReportDef.getReportParameters(), tempReportDef.getReportFieldFormats());
			logger.debug("Report document is created.");
			
			Map<String, Object> reportParams = new HashMap<>();
			for(ClientConstraint constraint : clientQueryModel.getConstraints()) {
				//For user fillup constraint values pick from valueObject and set in value.
				if(constraint.getValueObject() != null && constraint.getValue() == null) {
					// The evaluated value is written back onto the constraint, so the first call
					// per request evaluates it and every later call (one per band, then the final
					// document) finds getValue() or getValues() already set and reuses it.
					constraint.setValue(queryResultService.evaluateValue(constraint.getValueObject(), 50, null));
				}else if(CollectionUtils.isNotEmpty(constraint.getValueObjects()) && constraint.getValues() == null) {
					constraint.setValues(queryResultService.evaluateValue(constraint.getValueObjects(), null));
				}
				// Each constraint is exposed under two keys, ":name" and "[param:name]". A single
				// value takes precedence over the list form.
				reportParams.put(":"+constraint.getParameterName(), constraint.getValue() != null? constraint.getValue() : constraint.getValues());
				reportParams.put("[param:"+constraint.getParameterName()+"]", constraint.getValue() != null? constraint.getValue() : constraint.getValues());
			}
			DefaultFormatterFactory defaultFormatterFactory = new DefaultFormatterFactory();
			OfficeIntegration office = new OfficeIntegration(reportingProperties.getLibrePathLocation(), reportingProperties.getLibrePorts());
			office.setDisplayDeviceAvailable(false);
			office.setTemporaryDirPath(reportingProperties.getTemporaryFilesDirectory());
			office.setTimeoutInSeconds(reportingProperties.getLibreTimeOut());
			// Office conversion runs headless and is retried up to 5 times, with paths and timeout
			// taken from the reporting properties.
			office.setCountOfRetry(5);
			office.setPlatformDependProcessManagement(true);
			defaultFormatterFactory.setOfficeIntegration(office);
			publisherReport.setFormatterFactory(defaultFormatterFactory);
			
			DefaultLoaderFactory loaderFactory = initLoaderFactory();
			DataExtractorImpl dataExtractor = new DataExtractorImpl(loaderFactory);
			publisherReport.setDataExtractor(dataExtractor);
			
			// With no stream given, the filled report overwrites the template file in place. This
			// only works because the template bytes were already read into memory above, since
			// opening the FileOutputStream truncates the file.
			OutputStream xlsxOutputStream = outputStream != null ? null : new FileOutputStream(template.getPath());
			try {
				reportOutputDocument = publisherReport.runReport(new RunParams(report).param("ORBIT_QUERY_MODELS", allQueryModels).param("REPORT_PARAMS", reportParams),outputStream != null ? outputStream : xlsxOutputStream);
			} finally {
				IOUtils.closeQuietly(xlsxOutputStream);
			}
			// A run that yields no document name is reported as failure, not as an exception.
			if (reportOutputDocument.getDocumentName() == null) {
				return false;
			}
			return true;

		} catch (Exception e) {
			logger.error("Error when running publisher report.", e);
			throw new RuntimeException(e.toString());
		} 
	}

	
	
	private DefaultLoaderFactory initLoaderFactory() {
		return orbitCubaLoaderFactory;
	}

	/**
	 * Reading XlsxType and Getting all Column Data from each Column and set
	 * into list of DocxData object.
	 * 
	 * @param xlsxFile
	 *            File object of xlsx file.
	 * @param docxData
	 *            Band Name , Chart Path , Chart Id and Xlsx relation path comes
	 * @param zippedFile
	 *            Zip file where docx file extracted
	 */
	private void writeChartXmlusingXlsxData(File xlsxFile, DocxData docxData, File zippedFile) {
		FileInputStream inputStream = null;
		Workbook workbook = null;
		try {
			if (xlsxFile.exists()) {
				List<XlsxData> xlsxdata = new ArrayList<XlsxData>();
				inputStream = new FileInputStream(xlsxFile);
				workbook = new XSSFWorkbook(inputStream);
				Sheet sheet = workbook.getSheetAt(0);
				// The column count comes from the header row, and getLastRowNum is zero based. The
				// header row is skipped, so data rows are indexes 1 through noOfRows.
				int noOfColumns = sheet.getRow(0).getPhysicalNumberOfCells();
				int noOfRows = sheet.getLastRowNum();
				Row row = null;
				Cell cell = null;
				XlsxData obj = null;
				List<Object> data = null;
				for (int i = 0; i < noOfColumns; i++) {
					/* Convert Index to Alpha Kind Should be => A = 0 */
					String columnLetter = CellReference.convertNumToColString(i);
					// Ignore From Excel , as we don't need header and first
					// value always..
					obj = new XlsxData();
					// For sheet "Sheet1" with last row index 4, column B gives "Sheet1!B$2:B$5",
					// which covers the 4 data values read below.
					obj.setSheetName(
							(sheet.getSheetName() + "!" + columnLetter + "$2:" + columnLetter + "$" + (noOfRows + 1)));
					data = new ArrayList<Object>();
					for (int j = 1; j < noOfRows + 1; j++) {
						row = sheet.getRow(j);
						// A missing row or cell throws here. The outer catch logs it, and the
						// chart is left unwritten.
						cell = row.getCell(i);
						data.add(getCellValue(cell));
					}
					obj.setValues(data);
					xlsxdata.add(obj);
				}
				docxData.setXlsxData(xlsxdata);
				logger.info("Chart file Found, so reading process completed");
				/* --------------------------------------------------------------- * */
				//Calling writing process for chart
				if (CollectionUtils.isNotEmpty(docxData.getXlsxData())) {
					writeDatatoChart(docxData, zippedFile);
				}
				/* --------------------------------------------------------------- * */
			} else {
				logger.error("Excel file is not Found, so existing Xlsx reading process");
			}
		} catch (Exception e) {
			logger.error("Exception message {}",e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(workbook);
		}
	}
	
	private boolean isInteger(double n) {
		double absN = Math.abs(n);
		// Values within 0.01 of a whole number count as integers. For example, 2.004 is treated as
		// an integer and becomes 2.
		return Math.abs(absN - Math.round(absN)) <= 0.01;
	}
	
	/**
	 * Reading Individual Cell value from column based on Cell Type
	 * 
	 * @param currentCell
	 *            Cell to read.
	 */
	private Object getCellValue(Cell currentCell) {
		try {
			if (currentCell.getCellTypeEnum() == CellType.STRING) {
				return currentCell.getStringCellValue();
			} else if (currentCell.getCellTypeEnum() == CellType.NUMERIC) {
				Double value = currentCell.getNumericCellValue();
				if(isInteger(value)) {
					return (int) Math.round(value);
				} else {
					return value.doubleValue();
				}
			} else if (currentCell.getCellTypeEnum() == CellType.BOOLEAN) {
				return currentCell.getBooleanCellValue();
			} else {
				// Formula, blank and other cell types return the Cell itself, so the chart cache
				// receives its toString text, not an evaluated value.
				return currentCell;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Write Data to Chart Xml file which is extracted from Docx Zip blank
	 * values
	 * 
	 * @param docxData
	 *            Band Name , Chart Path , Chart Id and Xlsx relation path comes
	 * @param zippedFile
	 *            Zip file where docx file extracted
	 */
	private void writeDatatoChart(DocxData docxData, File zippedFile) {
		File chartFile = getFilefromZip(zippedFile, "word/" + docxData.getChartPath(), true);
		try {
			int xlsxColumns = 0;
			if (CollectionUtils.isNotEmpty(docxData.getXlsxData())) {
				xlsxColumns = docxData.getXlsxData().size();
			}
			if (chartFile != null && chartFile.exists()) {
				
				/* Edit an Existing File to add Xlsx Data */
				// Creating Doc builders
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
				dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dbFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(chartFile);
				doc.getDocumentElement().normalize();
				int count1 = 0;
				NodeList nList = doc.getDocumentElement().getChildNodes();
				for (count1 = 0; count1 < nList.getLength(); count1++) {
					Node bodynode = nList.item(count1);
					// The walk goes chart, then plotArea, then any element ending in "Chart" (such
					// as barChart or lineChart), then its ser children.
					if (bodynode.getNodeName().endsWith("chart")) {
						NodeList chatlist = bodynode.getChildNodes();
						for (int count2 = 0; count2 < chatlist.getLength(); count2++) {
							if (chatlist.item(count2).getNodeName().endsWith("plotArea")) {
								NodeList plotarea = chatlist.item(count2).getChildNodes();
								for (int count3 = 0; count3 < plotarea.getLength(); count3++) {
									if (plotarea.item(count3).getNodeName().endsWith("Chart")) {
										NodeList serlist = plotarea.item(count3).getChildNodes();
										int currentcolumn = 0;
										for (int count4 = 0; count4 < serlist.getLength(); count4++) {
											Node seranode = serlist.item(count4);
											if (serlist.item(count4).getNodeName().endsWith("ser")) {
												currentcolumn++;
												NodeList datalist = serlist.item(count4).getChildNodes();
												for (int count5 = 0; count5 < datalist.getLength(); count5++) {
													Node datanode = datalist.item(count5);
													/* cat*/
													if (datalist.item(count5).getNodeName().endsWith("cat")) {
														seranode.replaceChild(getNewNode(doc, datanode, 0, count4, docxData.getXlsxData().get(0)), datanode);
													}
													/*val,xval and yval*/
													else if (datalist.item(count5).getNodeName().endsWith("val")) {
														// Series n (counted from 1) takes spreadsheet column
														// n. Past the last column it falls back to column 1.
														// With columns A, B, C: series 1 gets B, series 2
														// gets C, series 3 gets B again. With a single
														// column, get(1) throws and the exception is caught
														// below.
														seranode.replaceChild(getNewNode(doc, datanode, 1, count4, docxData.getXlsxData().get((currentcolumn < xlsxColumns) ? currentcolumn : 1)), datanode );
													} else if (datalist.item(count5).getNodeName().endsWith("xVal")) {
														seranode.replaceChild(getNewNode(doc, datanode, 0, count4, docxData.getXlsxData().get(0)), datanode);
													} else if (datalist.item(count5).getNodeName().endsWith("yVal")) {
														seranode.replaceChild(getNewNode(doc, datanode, 1, count4, docxData.getXlsxData().get((currentcolumn < xlsxColumns) ? currentcolumn : 1)), datanode );
													}
												} // Data Node Loop Ends Here (XlsxData=Its for One Column)
											} // Each Series Node Loop Ends Here (XlsxData Column)
										} // Series Main Node Loop Ends Here (XlsxData Row)
									}
								}
							}
						}
					}
				} // Node Object Loop Ends Here

				/* Write the content into xml file */
				TransformerFactory transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", ClassLoader.getSystemClassLoader());
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
				transformerFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(chartFile);
				transformer.transform(source, result);
				logger.info("Chart file Found, so writing process completed");
			} else {
				logger.error("Chart file is not Found, so existing chart writing process");
			}
		} catch (Exception e) {
			logger.error("Exception message {}",e);
		}finally {
			// The chart file is written back and its local copy deleted even when parsing failed,
			// in which case the entry is put back unchanged.
			if(chartFile != null) {
				updateFileinZip(zippedFile, "word/" + docxData.getChartPath(), chartFile);
			}
		}
	}

	/**
	 * Change the <val><numRef><f></f></numRef></val> to Dynamic Cell-Range Customization
	 * @param doc
	 *            Document object of the xml file.
	 * @param datanode
	 *            Node object inside data
	 * @param i
	 *            Condition Switch
	 * @param count4
	 *            Series Counter
	 * @param xlsxObject
	 *            Column data from the Xlsx sheet
	 */
	private Node getNewNode(Document doc, Node datanode, int i, int count4, XlsxData xlsxObject) {
		//Changing the Cell Data Range for each Node
		datanode.removeChild(datanode.getChildNodes().item(0));
		Element emp = (Element) datanode;
		
		//Appending the Inner C tag and Inside tags too {f}
		Element mainNode = doc.createElement((i == 0) ? "c:strRef" : "c:numRef");
		Element cf = doc.createElement("c:f");
		cf.appendChild(doc.createTextNode(xlsxObject.getSheetName()));
		Element strcache = doc.createElement((i == 0) ? "c:strCache" : "c:numCache");
	
		// Only numeric caches get a formatCode. Both kinds list ptCount and then one pt per value
		// with idx starting at 0. Four values give ptCount 4 and idx 0 to 3.
		if(i == 1) {
			Element formatcode = doc.createElement("c:formatCode");
			formatcode.appendChild(doc.createTextNode("General"));
			strcache.appendChild(formatcode);
		}
		Element ptCount = doc.createElement("c:ptCount");
		ptCount.setAttribute("val",""+xlsxObject.getValues().size());
		strcache.appendChild(ptCount);
		int d = 0;
		for(Object data : xlsxObject.getValues()) {
			Element ptdata = doc.createElement("c:pt");
			ptdata.setAttribute("idx",""+d);
			Element cv = doc.createElement("c:v");
			cv.appendChild(doc.createTextNode(String.valueOf(data)));
			ptdata.appendChild(cv);
			strcache.appendChild(ptdata);
			d++;
		}
		mainNode.appendChild(cf);
		mainNode.appendChild(strcache);
		emp.appendChild(mainNode);
		return emp;
	}
	
	/**
	 * Getting XlsxRels Path From Xml file
	 * @param zippedFile
	 *            Zip file where docx file extracted
	 * @param docxDatalist
	 *            All DocxData objects are Stored here after process is done
	 */
	private boolean getXlsxPathsfromXML(File zippedFile, Map<String, DocxData> docxDatalist) {
		boolean isXlsxpathFound = false;
		try {
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			for (Entry<String, DocxData> DocxInfo : docxDatalist.entrySet()) {
				// Chart path "charts/chart1.xml" maps to rels entry
				// "word/charts/_rels/chart1.xml.rels".
				File fileFromZip = getFilefromZip(zippedFile, "word/charts/_rels/" + DocxInfo.getValue().getChartPath().replace("charts/", "") + ".rels", false);
				if (fileFromZip != null && fileFromZip.exists()) {
					XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(readBytesFromFile(fileFromZip.getPath())));
					boolean deleted = fileFromZip.delete();
					logger.debug("file deleted status {}",deleted);
					while (xmlEventReader.hasNext()) {
						XMLEvent xmlEvent = xmlEventReader.nextEvent();
						if (xmlEvent.isStartElement()) {
							StartElement startElement = xmlEvent.asStartElement();
							Iterator<Attribute> attributes = startElement.getAttributes();
							String Path = null;
							while (attributes.hasNext()) {
								Attribute attr = attributes.next();
								QName qName = attr.getName();
								String name = qName.getLocalPart();
								String value = attr.getValue();
								if ("Target".equals(name) && value.startsWith("../embeddings/")) {
									// For example, "../embeddings/sheet1.xlsx" becomes
									// "/embeddings/sheet1.xlsx", which is later prefixed with
									// "word". If a chart has several embedding targets, the last
									// one wins.
									Path = value.replace("../", "/");
									isXlsxpathFound = true;
									updateDocxData("xlsx", DocxInfo.getValue().getChartId(), Path, docxDatalist);
									Path = null;
								}
							}
						}
					}
				}
			}
			return isXlsxpathFound;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Getting Chart Paths from the document relations file and pairing them with their rId.
	 * @param ZippedFile
	 *            Zipped Docx File Object , where folder created.
	 * @param DocxDatalist
	 *            expecting All DocxData under zipped file
	 */
	private boolean getChartPathsfromXML(File ZippedFile, Map<String, DocxData> DocxDatalist) {
		File fileFromZip = null;
		boolean isChartpathFound = false;
		fileFromZip = getFilefromZip(ZippedFile, "word/_rels/document.xml.rels", false);
		try {
			if (fileFromZip != null && fileFromZip.exists()) {
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(readBytesFromFile(fileFromZip.getPath())));
				while (xmlEventReader.hasNext()) {
					XMLEvent xmlEvent = xmlEventReader.nextEvent();
					if (xmlEvent.isStartElement()) {
						StartElement startElement = xmlEvent.asStartElement();
						Iterator<Attribute> attributes = startElement.getAttributes();
						String Id = null;
						String chartPath = null;
						while (attributes.hasNext()) {
							Attribute attr = attributes.next();
							QName qName = attr.getName();
							String name = qName.getLocalPart();
							String value = attr.getValue();
							// Id and Target may appear in either order within one Relationship
							// element. Both are reset per element, so pairs never cross elements.
							if ("Target".equals(name) && value.startsWith("charts/")) {
								chartPath = value;
							} else if ("Id".equals(name) && value.startsWith("rId")) {
								Id = value;
							}
							if (Id != null && chartPath != null) {
								isChartpathFound = true;
								updateDocxData("chart", Id, chartPath, DocxDatalist);
								chartPath = null;
								Id = null;
							}
						}
					}
				}
			} else {
				logger.error("Error Chart Xml File Not Found");
				throw new RuntimeException("Error Chart Xml File Not Found");
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		} finally {
			if (fileFromZip != null && fileFromZip.exists()) {
				boolean deleted = fileFromZip.delete();
				logger.debug("file create status {}",deleted);
			}
		}
		return isChartpathFound;
	}

	/**
	 * To check is there any band is there and update them into its associated data object..
	 * @param ZippedFile
	 *            Zipped Docx File Object , where folder created.
	 * @param dataobj
	 *            Empty DataObject wait to fill.
	 * @param DocxDatalist
	 *            Completed data objects are stored here, keyed by band name
	 */
	private boolean isBandsExistsinDocx(File ZippedFile, DocxData dataobj, Map<String, DocxData> DocxDatalist) {
		// The dataobj parameter is only reassigned locally, and the caller's variable is never
		// changed.
		File fileFromZip = getFilefromZip(ZippedFile, "word/document.xml", false);
		try {
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(readBytesFromFile(fileFromZip.getPath())));
			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();
				if (xmlEvent.isStartElement()) {
					StartElement startElement = xmlEvent.asStartElement();
					if (startElement.getName().getLocalPart().equals("chart")) {
						Iterator<Attribute> attributes = startElement.getAttributes();
						// The chart id is taken from the first attribute of the chart element,
						// whichever attribute the reader yields first.
						String name = attributes.next().getValue();
						if (dataobj == null) {
							dataobj = new DocxData();
						}
						dataobj.setChartId(name);
						// An object is stored once it has both a chart id and a band name, in
						// either order. A fresh object is then started, so each marker pairs with
						// the nearest chart. A second chart seen before a marker overwrites the
						// first chart's id.
						if (checkdataObj(dataobj, DocxDatalist)) {
							dataobj = null;
						}
					} else if (startElement.getName().getLocalPart().equals("t")) {
						Iterator<Attribute> attributes = startElement.getAttributes();
						String name = null;
						String value = null;
						if (attributes.hasNext()) {
							name = attributes.next().getValue();
						}
						// This requires the t element to contain text directly. An empty t makes
						// asCharacters fail, and the whole scan aborts with a RuntimeException.
						xmlEvent = xmlEventReader.nextEvent();
						value = xmlEvent.asCharacters().getData();
						if (value.trim().equals("ID")) {
							if (dataobj == null) {
								dataobj = new DocxData();
							}
							dataobj.setOrbitId(true);
						} else if (value.startsWith("$$") && value.endsWith("$$")) {
							if (dataobj == null) {
								dataobj = new DocxData();
							}
							dataobj.setBandName(value.replace("$$", "").replace("$$", ""));
							if (checkdataObj(dataobj, DocxDatalist)) {
								dataobj = null;
							}
						}
					}
				}
			}
			if (DocxDatalist.size() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		} finally {
			if (fileFromZip != null && fileFromZip.exists()) {
				boolean deleted = fileFromZip.delete();
				logger.debug("file created status {}",deleted);
			}
		}
	}

	/**
	 * To update individual Docx data in single instance of
	 * xlsxpath and chart path
	 * @param type
	 *            type of update process expecting xlsx and chartpath
	 * @param chartid
	 *            chartid to update path
	 * @param chartpath
	 * 			  Chart or xlsx path to store
	 * @param DocxDatalist
	 *            Insert the Global docx data object into
	 */
	private void updateDocxData(String type, String chartid, String chartpath, Map<String, DocxData> DocxDatalist) {
		for (Entry<String, DocxData> entry : DocxDatalist.entrySet()) {
			// Entries in the map always have a chart id, because checkdataObj stores only objects
			// with both fields set. Every entry sharing the id is updated.
			if (entry.getValue().getChartId().equals(chartid)) {
				if ("chart".equals(type)) {
					entry.getValue().setChartPath(chartpath);
				} else if ("xlsx".equals(type)) {
					entry.getValue().setXlsxPath(chartpath);
				}
			}
		}
	}

	/**
	 * To check and get Docx data to be updated
	 * @param bandId
	 *            BandId , Band Name expecting..
	 * @param DocxDatalist
	 *            Requesting Docx object data and fetch while searching in this
	 *            map list
	 */
	private DocxData checkDocxData(String bandId, Map<String, DocxData> DocxDatalist) {
		for (Entry<String, DocxData> entry : DocxDatalist.entrySet()) {
			if (entry.getKey().equals(bandId)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * To check  , is everything filled in data object
	 * @param mdataobj
	 *            Data Object Reference comes
	 * @param DocxDatalist
	 *            Store List only If object is completed
	 * @return true if the object was complete and stored
	 */
	private boolean checkdataObj(DocxData mdataobj, Map<String, DocxData> DocxDatalist) {
		if (mdataobj.getChartId() != null && mdataobj.getBandName() != null) {
			addList(mdataobj, DocxDatalist);
			return true;
		}
		return false;
	}
	
	/**
	 * To add list of Data Object inside the Map List
	 * @param object
	 *            Data Object Reference comes
	 * @param DocxDatalist
	 *            Store List here
	 */
	private void addList(DocxData object, Map<String, DocxData> DocxDatalist) {
		if (object != null) {
			// A duplicate band name replaces the earlier entry.
			DocxDatalist.put(object.getBandName(), object);
		}
	}
	
	private Gson gson = new Gson();
	
	/**
	 * Printing Without Converting to Object Form
	 * @param  docxDatalistMap
	 *            Map Values List
	 */
	private void MapsList(Map<String, DocxData> docxDatalistMap) {
		logger.debug("--------------CHART INFO--------------------------");
		for (Entry<String, DocxData> entry : docxDatalistMap.entrySet()) {
			logger.debug(entry.getKey() + " - " + gson.toJson(entry.getValue()));
			logger.debug("--------------------------------------------------------");
		}
		logger.debug("--------------CHARTEND--------------------------");
	}
	
	/**
	 * Updating file into Zip File with new Modifications
	 * @param  zippedFile
	 *            Zipped Docx File Object , where folder created.
	 * @param SearchFile
	 *            string path of inner path : word/* values
	 * @param filetobeReplace
	 *            Docx File object of revised object
	 */
	private void updateFileinZip(File zippedFile, String SearchFile, File filetobeReplace) {
		ZipEntrySource[] addedEntries = new ZipEntrySource[] {new FileSource(SearchFile, filetobeReplace)};
		// The entry is added or replaced in the zip file itself. The local file is then deleted,
		// so callers must not use it afterwards.
		ZipUtil.addOrReplaceEntries(zippedFile, addedEntries);
		if (filetobeReplace.exists()) {
			boolean deleted = filetobeReplace.delete();
			logger.debug("File deleted status {}",deleted);
		}
	}
	
	/**
	 * Getting individual Files from Zip File
	 * @param  zippedFile
	 *        Zipped Docx File Object , where folder created.
	 * @param fileSearch
	 *        string path of inner path : word/* values
	 * @param isWrite
	 *        to Updating Revised file inside the folder
	 */
	private File getFilefromZip(File zippedFile, String fileSearch, boolean isWrite) {
		String name = null;
		if (isWrite) {
			// Written files take the name after the last '/' of the entry path, such as
			// "sheet1.xlsx". Read-only lookups share the name "temp.xml", so each one
			// overwrites the last.
			name = fileSearch.substring(fileSearch.lastIndexOf('/') + 1, fileSearch.length());
		} else {
			name = "temp.xml";
		}
		File output = new File(zippedFile.getParent() + File.separator + name);
		// This returns null when the entry does not exist in the zip.
		boolean fort = ZipUtil.unpackEntry(zippedFile, fileSearch, output);
		if (fort) {
			return output.getAbsoluteFile();
		} else {
			return null;
		}
	}

	/**
	 * Adding / to string if not at end
	 * @param path
	 *            File Directory path
	 */
	public String setPath(String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	/**
	 * File Extension Changer or Zip Creator
	 * @param file
	 *            Who Object needs to convert to Zip?
	 * @param newExtension
	 * 			  Extension type , expecting zip
	 *           
	 */
	public File changeExtension(File file, String newExtension) {
		int dotIndex = file.getName().lastIndexOf('.');
		// A name without a dot throws here. For example, "42.docx" with ".zip" gives "42.zip" in
		// the same folder.
		String name = file.getName().substring(0, dotIndex);
		return new File(file.getParent() + "/" + name + newExtension);
	}
	
	/**
	 * Reading Docx file to bytes under param object
	 * @param filePath
	 *            Physical Path of File
	 */
	private byte[] readBytesFromFile(String filePath) {

		FileInputStream fileInputStream = null;
		byte[] bytesArray = null;
		try {
			File file = new File(filePath);
			// The buffer size comes from file.length() cast to int, so the file has to fit in an
			// int-sized array.
			bytesArray = new byte[(int) file.length()];
			// read file into bytes[]
			fileInputStream = new FileInputStream(file);
			int bytesRead = fileInputStream.read(bytesArray);
			logger.debug("Bytes Read = {}",bytesRead);
		} catch (IOException e) {
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bytesArray;
	}
	
	
	/**
	 * Clone Template in temporary Folder
	 * @param  template
	 *            Local Template Object comes
	 * @param  processId
	 *            Unique process id used for the folder and file name
	 *           
	 */	
	private String getClonedTemplatePath(Template template, Long processId) {
		String clonepath = null;
		FileOutputStream fos = null;
		try {
			// The processId is appended directly, so the temporary directory setting must end with
			// a separator. For example, "/tmp/reports/" and 42 give "/tmp/reports/42/42.docx".
			File folder = new File(reportingProperties.getTemporaryFilesDirectory() + processId);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			clonepath = folder.getPath() + File.separator + processId +".docx";
			fos = new FileOutputStream(clonepath);
			fos.write(template.getFileContents());
			fos.close();
		} catch (IOException e) {
			// On a write failure this returns null, not a path.
			clonepath = null;
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return clonepath;
	}
	
	
	/**
	 * Clean an Folder completely from sub folders
	 * @param  folder
	 *            Folder Object comes
	 *           
	 */	
	public void deleteDirs(File folder) {
		try {
			// This deletes recursively. A failure is only logged, so the caller continues.
			FileUtils.deleteDirectory(folder);
		} catch (IOException e) {
			logger.error("IOException message",e);
		}
	}
}
