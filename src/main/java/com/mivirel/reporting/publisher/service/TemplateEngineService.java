package com.mivirel.reporting.publisher.service;

import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.PublishColumn;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.publisher.model.TableModel;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * This class provides methods for accepting the template string as input parameter
 * and returning the actual data that need to be rendered, where all the template variables 
 * may be replaced with corresponding static/dynamic values.
 */
@Component
public class TemplateEngineService {

	/** The logger. */
	private final Logger logger = LoggerFactory
			.getLogger(TemplateEngineService.class);

	// Publish Request Placeholder properties

	/** The Constant IMAGES. */
	private static final String IMAGES = "images";

	/** The Constant TABLES. */
	private static final String TABLES = "tables";

	/** The Constant DATE. */
	private static final String DATE = "date";

	/** The Constant DASH_BOARD_NAME. */
	private static final String DASH_BOARD_NAME = "dashBoardName";

	/** The Constant BUSINESS_UNIT_NAME. */
	private static final String BUSINESS_UNIT_NAME = "businessUnitName";

	/** The Constant A4_PDF_WIDTH_SIZE_IN_CM. */
	private static final double A4_PDF_WIDTH_SIZE_IN_CM = 19;

	/** The Constant DATA_IMAGE_JPG_BASE64. */
	private static final String DATA_IMAGE_JPG_BASE64 = "data:image/jpg;base64,";

	/** The Constant CM. */
	private static final String CM = "cm";

	/** The query result service. */
	@Autowired
	private QueryResultService queryResultService;
	
	/** The velocity engine. */
	@Autowired
	private VelocityEngine velocityEngine;

	/**
	 * Gets the analysis xsl fo.
	 *
	 * @param imageUrl
	 *            the image url
	 * @param reportName
	 *            the report name
	 * @param outputType
	 *            the output type
	 * @return the analysis xsl fo
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public String getAnalysisXsl(String imageUrl, 
			String reportName, String outputType) throws IOException {
		return getAnalysisXsl(imageUrl, reportName, outputType, null, false);
	}
	/**
	 * Gets the analysis xsl fo, optionally referencing the image by content id.
	 *
	 * @param imageUrl the image url
	 * @param reportName the report name
	 * @param outputType the output type
	 * @param imageModel the image model
	 * @param inlineImage the inline image flag
	 * @return the analysis xsl fo
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String getAnalysisXsl(String imageUrl, 
			String reportName, String outputType, ImageModel imageModel, boolean inlineImage) throws IOException {
		StringWriter xslWriter = new StringWriter();
		VelocityContext context = new VelocityContext();
		String templateName = "templates/single_image_pdf.vm";
		// Only HTML output rewrites the image reference; PDF output passes imageUrl to the
		// template unchanged.
		if ("HTML".equals(outputType)) {
			templateName = "templates/single_image_html.vm";
			if (!inlineImage) {
				// Without inline images the file is embedded as a base64 data URI so the HTML
				// needs no separate image file.
				String encodedString = getBase64Encoded(imageUrl);
				imageUrl = DATA_IMAGE_JPG_BASE64 + encodedString;
			} else if (imageModel != null) {
				// With inline images the HTML points at a content id, which must match the id the
				// image is attached under; with no image model the original url is kept.
				imageUrl = "cid:" + imageModel.getImageId();
				
			}
		}
		Template template = velocityEngine.getTemplate(templateName);
		// The report name goes into XML or HTML markup, so it is escaped; imageUrl is not.
		context.put("reportName", Util.escapeXml(reportName));
		context.put("imageUrl", imageUrl);
		template.merge(context, xslWriter);
		return xslWriter.toString();
	}

	/**
	 * Gets the base64 encoded.
	 *
	 * @param imageUrl
	 *            the image url
	 * @return the base64 encoded
	 */
	private String getBase64Encoded(String imageUrl) {
		byte[] fileContent = null;
		try {
			fileContent = FileUtils.readFileToByteArray(new File(imageUrl));
		} catch (IOException e) {
			logger.error("Error occurred : ", e);
			throw new UncheckedIOException(e);
		}
		return Base64.getEncoder().encodeToString(fileContent);
	}

	/**
	 * Gets the dashboard XSLFO.
	 *
	 * @param dashboardModel the dashboard model
	 * @return the dashboard XSLFO
	 */

	public String getDashboardPdfXSLFO(DashboardModel dashboardModel) {
		Template template = velocityEngine.getTemplate("templates/dash_multipage_pdf.vm");
		VelocityContext context = new VelocityContext();
		List<TableModel> tables = new ArrayList<>();
		List<ImageModel> images = new ArrayList<>();
		StringWriter xslWriter = new StringWriter();

		List<PublishModel> models = dashboardModel.getParts();
		// Every part that is not a TableModel is cast to ImageModel, so any other part type throws
		// a ClassCastException.
		for (PublishModel publishModel : models) {
			if (publishModel instanceof TableModel) {
				TableModel tableModel = (TableModel) publishModel;
				// Headers are escaped on the caller's models in place, so rendering the same
				// dashboard twice escapes them twice.
				tableModel.setHeader(Util.escapeXml(tableModel.getHeader()));
				tables.add(tableModel);
			} else {
				ImageModel imageModel = (ImageModel) publishModel;
				imageModel.setHeader(Util.escapeXml(imageModel.getHeader()));
				images.add(imageModel);
			}
		}
		String dashBoardName = "";
		// A null or blank dashboard name becomes an empty string in the template.
		if (dashboardModel.getName() != null && dashboardModel.getName().trim().length() > 0) {
			dashBoardName = dashboardModel.getName();
		}
		context.put(DASH_BOARD_NAME, Util.escapeXml(dashBoardName));
		context.put(BUSINESS_UNIT_NAME, Util.escapeXml(dashboardModel.getBusinessUnitName()));
		context.put(DATE, new Date());
		context.put(TABLES, tables);
		context.put(IMAGES, images);

		template.merge(context, xslWriter);
		return xslWriter.toString();
	}

	/**
	 * Gets the dashboard HTML.
	 *
	 * @param dashboardModel the dashboard model
	 * @param inlineImageFlag the inline image flag
	 * @return the dashboard HTML
	 */
	public String getDashboardHTML(DashboardModel dashboardModel, boolean inlineImageFlag) {
		Template template = velocityEngine.getTemplate("templates/dash_multipage_html.vm");
		VelocityContext context = new VelocityContext();

		List<TableModel> tables = new ArrayList<>();
		List<ImageModel> images = new ArrayList<>();
		StringWriter xslWriter = new StringWriter();

		List<PublishModel> models = dashboardModel.getParts();
		for (PublishModel publishModel : models) {
			if (publishModel instanceof TableModel) {
				TableModel tableModel = (TableModel) publishModel;
				tableModel.setHeader(Util.escapeXml(tableModel.getHeader()));
				tables.add(tableModel);
			} else {
				ImageModel imageModel = (ImageModel) publishModel;
				// Images are copied so the caller's model keeps its file path instead of the data
				// URI; tables are still escaped in place.
				ImageModel newImageModel = new ImageModel(imageModel.getImageUrl());
				newImageModel.setHeader(Util.escapeXml(imageModel.getHeader()));
				newImageModel.setImageId(imageModel.getImageId());
				String imgDataURI = "cid:" + newImageModel.getImageId();
				if (!inlineImageFlag) {
					try {
						// The decoded image is discarded; only a read failure is logged before the
						// file is encoded.
						ImageIO.read(new File(newImageModel.getImageUrl()));
					} catch (IOException e) {
						logger.error("Error in tranlating Image to Base64 : ", e);
					}
					String imgstr = getBase64Encoded(newImageModel.getImageUrl());
					imgDataURI = "data:image/jpg;base64," + imgstr;
				}
				newImageModel.setImageUrl(imgDataURI);
				images.add(newImageModel);
			}

		}
		String dashBoardName = "";
		if (dashboardModel.getName() != null && dashboardModel.getName().trim().length() > 0) {
			dashBoardName = dashboardModel.getName();
		}
		context.put(DASH_BOARD_NAME, Util.escapeXml(dashBoardName));
		context.put(BUSINESS_UNIT_NAME, Util.escapeXml(dashboardModel.getBusinessUnitName()));
		context.put(DATE, new Date());
		context.put(TABLES, tables);
		context.put(IMAGES, images);
		template.merge(context, xslWriter);
		return xslWriter.toString();
	}

	/**
	 * Dash export xlsx parsing for images and table content.
	 *
	 * @param dashModel the dash model
	 * @param processId the process id
	 * @param outputFilePath the output file path
	 * @param outputType the output type
	 * @return the string
	 * @throws Exception the exception
	 */
	public String getDashboardXLSX(DashboardModel dashModel, Long processId, String outputFilePath, String outputType)
			throws Exception {
		SXSSFWorkbook workbook = null;
		FileOutputStream fileOut = null;
		try {
			if (dashModel != null && dashModel instanceof DashboardModel) {
				// The workbook is opened from the file at outputFilePath and later written back to
				// that same path, so that file must already exist as a valid xlsx.
				workbook = new SXSSFWorkbook(new XSSFWorkbook(outputFilePath));
				List<PublishModel> models = dashModel.getParts();
				for (PublishModel publishModel : models) {
					InputStream inputStream = null;
					try {
						// One sheet per part, named after the part; POI rejects a duplicate sheet
						// name, so part names must be unique within a dashboard.
						SXSSFSheet sheet = workbook.createSheet(publishModel.getName());
						if (publishModel instanceof TableModel) {
							// Table parts only get an empty sheet; nothing from the report is
							// written into it.
							ClientReport report = (ClientReport) publishModel.getProperties().get("report");

						} else {
							ImageModel imageModel = (ImageModel) publishModel;
							inputStream = new FileInputStream(new File(imageModel.getImageUrl()));
							byte[] bytes = IOUtils.toByteArray(inputStream);
							// adds a picture to the workbook
							int pictureIdx = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
							// Closed here and again in finally; a second close of a
							// FileInputStream has no effect.
							inputStream.close();
							// helper to create instances of various things like
							// DataFormat,
							// Hyperlink, RichTextString etc

							CreationHelper helper = workbook.getCreationHelper();
							// create the drawing patriarch. This is the top
							// level
							// container for all shapes.
							Drawing drawing = sheet.createDrawingPatriarch();
							// add a picture shape
							ClientAnchor anchor = helper.createClientAnchor();
							// set top-left corner of the picture:
							anchor.setCol1(1);
							// Anchor indices are zero-based, so the picture's top-left corner sits
							// at cell B3.
							anchor.setRow1(2);
							Picture pict = drawing.createPicture(anchor, pictureIdx);
							// auto-size picture relative to its top-left corner
							pict.resize();
						}
					} finally {
						org.apache.commons.io.IOUtils.closeQuietly(inputStream);
					}

				}
				// Written only when a dashboard was given; with null the path is returned without
				// touching the file.
				fileOut = new FileOutputStream(new File(outputFilePath));
				workbook.write(fileOut);
				fileOut.close();
			}
		} finally {
			IOUtils.closeQuietly(fileOut);
			IOUtils.closeQuietly(workbook);
			if (workbook != null) {
				workbook.dispose();
			}
		}
		return outputFilePath;
	}

	/**
	 * Generate HTML report with the contents, data and image of every dashboard part.
	 *
	 * @param dashModel the dash model
	 * @param processId the process id
	 * @param outputFilePath the output file path
	 * @param outputType the output type
	 * @return the string
	 * @throws Exception the exception
	 */
	public String dashExportHtml(DashboardModel dashModel, Long processId, String outputFilePath, String outputType)
			throws Exception {
		VelocityContext context = new VelocityContext();
		List<HashMap<Integer, String>> contentHeaders = new ArrayList<HashMap<Integer, String>>();
		List<HashMap<Integer, String>> columnNames = null;
		HashMap<Integer, String> modelHeader = new HashMap<Integer, String>();

		// outprint writer
		StringWriter headWriter = new StringWriter();
		StringWriter bodyWriter = new StringWriter();
		StringBuilder builder = new StringBuilder();
		Template headTemplate = null;
		Template bodyTemplate = null;
		int columnCount = -9999;
		if (dashModel instanceof DashboardModel) {
			int noofModels = 0;
			logger.debug("fetching all Dashboard Reports info and showing in Contents html");

			// Table of contents maps each part's position to its escaped header, in the order
			// getParts returns them.
			for (PublishModel model : dashModel.getParts()) {
				modelHeader.put(noofModels, Util.escapeXml(model.getHeader()));
				noofModels++;
			}
			contentHeaders.add(modelHeader);
			context.put("Report_Name", "Report Name : " + Util.escapeXml(dashModel.getHeader()));
			context.put("headers", contentHeaders);

			logger.debug("getting all Dashboard Reports Image and Raw Data and showing in Body html");
			int itemPosition = 0;
			// Parts are walked from last to first; noofModels is reset to the last index here, and
			// Report_Id carries that index into the body template.
			for (int j = (noofModels = dashModel.getParts().size() - 1); j >= 0; j--) {
				PublishModel model = dashModel.getParts().get(j);
				ClientReport report = (ClientReport) model.getProperties().get("report");
				// A part that is not an ImageModel (a table part, which carries no report) has no
				// image and is left out; a query or file failure of an image part reaches the caller.
				try {
					bodyWriter = new StringWriter();
					columnNames = new ArrayList<HashMap<Integer, String>>();
					modelHeader = new HashMap<Integer, String>();
					int noofColumns = 0;

					for (ClientSelection selection : report.getClientQueryModel().getSelections()) {
						modelHeader.put(noofColumns, Util.escapeXml(selection.getName()));
						noofColumns++;
					}
					columnNames.add(modelHeader);

					OrbitQueryResult result = queryResultService.getQueryResult(report.getClientQueryModel());
					logger.debug("getting data of " + columnNames + " and got records  " + result.getRowMap().size());

					context.put("Report_Data", result.getRowMap());
					context.put("Report_Id", j);
					context.put("Report_subName", Util.escapeXml(model.getHeader()));
					context.put("ColNames", columnNames);

					ImageModel imageModel = (ImageModel) model;
					if (columnCount != -9999) {
						imageModel.setHeight(imageModel.getHeight() / columnCount);
						imageModel.setWidth(imageModel.getWidth() / columnCount);
					}
					String imgDataURI = "cid:" + imageModel.getImageId();

					ImageIO.read(new File(imageModel.getImageUrl()));
					String imgstr = getBase64Encoded(imageModel.getImageUrl());
					imgDataURI = "data:image/jpg;base64," + imgstr;
					context.put("Report_Image", imgDataURI);
					bodyTemplate = velocityEngine.getTemplate("templates/dash_html_template_body.html");
					bodyTemplate.merge(context, bodyWriter);
					// Parts are walked from last to first, so each body goes in front of the bodies
					// already built.
					builder.insert(0, bodyWriter.toString());
				} catch (Exception e) {
					if (model instanceof ImageModel) {
						throw e;
					}
				}
				itemPosition++;
			}

			context.put("Report_Body", builder);
			headTemplate = velocityEngine.getTemplate("templates/dash_html_template_head.html");
			headTemplate.merge(context, headWriter);
			logger.debug("dashboard report with html done and now writing to file");
		}
		return headWriter.toString();
	}

	/**
	 * Generate XSLFO for PDF.
	 *
	 * @param publishModel the order model
	 * @param processId the process id
	 * @return the pDF template
	 */
	public String getPDFTemplate(final PublishModel publishModel, Long processId) {
		VelocityContext context = new VelocityContext();
		List<HashMap<Integer, String>> headers = new ArrayList<>();

		List<List<PublishColumn>> pubtableRows = new ArrayList<>();
		List<PublishColumn> pubtableColumns = new ArrayList<>();
		List<String> xslTemplates = new ArrayList<>();
		List<List<String>> tableRows = new ArrayList<>();
		List<String> tableColumns = new ArrayList<>();
		// Width of the row being filled, carried from part to part and back to 1 when a row closes.
		double[] pageWidthCounter = { 1 };

		String xsl = null;
		if (publishModel instanceof DashboardModel) {
			DashboardModel dashboard = (DashboardModel) publishModel;
			Template template = null;
			Template tocTemplate = null;
			StringWriter writer = new StringWriter();
			StringBuilder builder = new StringBuilder();
			StringWriter tocWriter = new StringWriter();
			// Rendering order matters in multi-page mode: parts are rendered first because they
			// fill headers, then the TOC is built from those headers and put in front.
			switch (dashboard.getPageType()) {
			case MULTI_PAGE:
				for (PublishModel part : dashboard.getParts()) {
					// Set for each part, so the value from the last part is the one the templates
					// see.
					context.put("businessUnitName", Util.escapeXml(part.getBusinessUnitName()));
					builder.append(getXSLFO(part, "MULTIPLE", -9999, processId, -9999, pubtableRows,
							pubtableColumns, xslTemplates, tableRows, tableColumns, headers, pageWidthCounter));
				}

				context.put("headers", headers);
				tocTemplate = velocityEngine.getTemplate("templates/toc.vm");
				tocTemplate.merge(context, tocWriter);
				builder.insert(0, tocWriter.toString());
				context.put("dashboard", builder);
				template = velocityEngine.getTemplate("templates/multi_dashboard.vm");
				break;
			case SINGLE_PAGE:
				for (PublishModel part : dashboard.getParts()) {
					context.put("businessUnitName", Util.escapeXml(part.getBusinessUnitName()));
					// Return values are ignored here; rows come back through pubtableRows, which
					// the single-page template uses.
					getXSLFO(part, "SINGLE", dashboard.getColumnCount(), processId, dashboard.getParts().size(),
							pubtableRows, pubtableColumns, xslTemplates, tableRows, tableColumns, headers, pageWidthCounter);
				}
				if (!pubtableColumns.isEmpty()) {
					pubtableRows.add(pubtableColumns);
				}
				context.put("tableRows", pubtableRows);

				template = velocityEngine.getTemplate("templates/single_dashboard.vm");
				break;
			default:
				break;
			}
			// An unhandled page type leaves no template and yields an empty string; a
			// non-dashboard model yields null.
			if (template != null) {
				template.merge(context, writer);
			}
			xsl = writer.toString();
		}

		return xsl;
	}

	/**
	 * Gets the XSLFO for html.
	 *
	 * @param publishModel the publish model
	 * @param pageType the page type
	 * @param columnCount the column count
	 * @param xslTemplates the xsl templates
	 * @param headers the headers
	 * @param inlineImageFlag the inline image flag
	 * @return the XSLFO for html
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private String getXSLForHTML(PublishModel publishModel, String pageType, int columnCount, List<String> xslTemplates,
			List<HashMap<Integer, String>> headers, boolean inlineImageFlag) throws IOException {
		VelocityContext context = new VelocityContext();
		Template template = null;
		StringWriter writer = new StringWriter();

		int tocCounter = 0;

		String output = "";
		TableModel tableModel;
		ImageModel imageModel;
		HashMap<Integer, String> map;
		switch (publishModel.getPortletType()) {
		case TABLE:
			template = velocityEngine.getTemplate("templates/html_table_template.vm");
			tableModel = (TableModel) publishModel;
			tableModel.setHeader(Util.escapeXml(tableModel.getHeader()));
			tocCounter++;
			context.put("table", tableModel);
			context.put("pageType", pageType);
			context.put("section", tocCounter);
			template.merge(context, writer);
			output = writer.toString();
			xslTemplates.add(output);
			map = new HashMap<>();
			map.put(tocCounter, tableModel.getHeader());
			headers.add(map);
			break;
		case IMAGE:
			template = velocityEngine.getTemplate("templates/html_image_template.vm");
			imageModel = (ImageModel) publishModel;
			// -9999 means no column layout; otherwise the image is scaled down by the number of
			// columns.
			if (columnCount != -9999) {
				imageModel.setHeight(imageModel.getHeight() / columnCount);
				imageModel.setWidth(imageModel.getWidth() / columnCount);
			}
			tocCounter++;
			String imgDataURI = "cid:" + imageModel.getImageId();
			// Inline mode references the image by content id; otherwise the file is embedded as a
			// base64 data URI.
			if (!inlineImageFlag) {
				ImageIO.read(new File(imageModel.getImageUrl()));
				String imgstr = getBase64Encoded(imageModel.getImageUrl());
				imgDataURI = "data:image/jpg;base64," + imgstr;
			}
			context.put("embeddedImage", imgDataURI);
			context.put("header", Util.escapeXml(imageModel.getHeader()));

			context.put("pageType", pageType);
			context.put("section", tocCounter);
			template.merge(context, writer);
			output = writer.toString();
			xslTemplates.add(output);
			map = new HashMap<>();
			map.put(tocCounter, Util.escapeXml(imageModel.getHeader()));
			headers.add(map);
			break;
		default:
			break;
		}

		return output;
	}

	/**
	 * Gets the XSLFO for pdf.
	 *
	 * @param publishModel the publish model
	 * @param pageType the page type
	 * @param columnCount the column count
	 * @param processId the process id
	 * @param partsSize the parts size
	 * @param pubtableRows the pubtable rows
	 * @param pubtableColumns the pubtable columns
	 * @param xslTemplates the xsl templates
	 * @param tableRows the table rows
	 * @param tableColumns the table columns
	 * @param headers the headers
	 * @param pageWidthCounter the width of the row being filled
	 * @return the XSLFO for pdf
	 */
	private String getXSLFO(PublishModel publishModel, String pageType, int columnCount, Long processId, int partsSize,
			List<List<PublishColumn>> pubtableRows, List<PublishColumn> pubtableColumns, List<String> xslTemplates,
			List<List<String>> tableRows, List<String> tableColumns, List<HashMap<Integer, String>> headers,
			double[] pageWidthCounter) {
		Template template = null;
		VelocityContext context = new VelocityContext();
		StringWriter writer = new StringWriter();
		// This counter starts fresh on every call, so section is always 1 here; ordering across
		// parts comes from the caller's shared lists, and the row width from pageWidthCounter.
		int tocCounter = 0;
		int imageCount = 1;
		String output = "";
		double cellWidth = 0.0;
		PublishColumn column;
		HashMap<Integer, String> map;
		switch (publishModel.getPortletType()) {
		case TABLE:
			template = velocityEngine.getTemplate("templates/table.vm");
			TableModel table = (TableModel) publishModel;
			table.setHeader(Util.escapeXml(table.getHeader()));
			tocCounter++;
			context.put("table", table);
			context.put("pageType", pageType);
			context.put("section", tocCounter);
			context.put(BUSINESS_UNIT_NAME, Util.escapeXml(publishModel.getBusinessUnitName()));
			// Cell width is the part's share of the 19 cm width: columnCount 2 and width 1 give
			// 9.5 cm, which is also the width recorded for its column.
			cellWidth = (A4_PDF_WIDTH_SIZE_IN_CM / columnCount) * publishModel.getWidth();
			context.put("cellWidth", cellWidth + CM);
			template.merge(context, writer);
			output = writer.toString();
			xslTemplates.add(output);
			column = new PublishColumn();
			column.setCellWidth(cellWidth + CM);
			column.setValue(output);
			// A row is closed when the running width reaches 19 cm or this part is the last one;
			// columnCount 1 and width 1 give 19 + 1 >= 19, so a full-width part always ends its
			// row, and a second half-width part gives 9.5 + 10.5 >= 19.
			if (cellWidth + pageWidthCounter[0] >= A4_PDF_WIDTH_SIZE_IN_CM || tocCounter == partsSize) {
				tableRows.add(new ArrayList<>(tableColumns));
				tableColumns.clear();
				pubtableColumns.add(column);
				pubtableRows.add(new ArrayList<>(pubtableColumns));
				pubtableColumns.clear();
				pageWidthCounter[0] = 1;
			} else {
				tableColumns.add(output);
				pubtableColumns.add(column);
				pageWidthCounter[0] += cellWidth;
			}
			map = new HashMap<>();
			map.put(tocCounter, table.getHeader());
			headers.add(map);
			break;
		case IMAGE:
			template = velocityEngine.getTemplate("templates/image.vm");
			ImageModel image = (ImageModel) publishModel;
			Map<String, Object> imageProps = null;
			imageCount++;
			tocCounter++;

			context.put("image", image.getImageUrl());
			context.put("header", Util.escapeXml(publishModel.getHeader()));
			context.put("pageType", pageType);
			context.put("section", tocCounter);
			context.put(BUSINESS_UNIT_NAME, Util.escapeXml(publishModel.getBusinessUnitName()));
			context.put(DATE, new Date());
			// Width is computed as for tables, but only used for the row layout; the image
			// template itself does not receive a cell width.
			cellWidth = (A4_PDF_WIDTH_SIZE_IN_CM / columnCount) * publishModel.getWidth();
			template.merge(context, writer);
			output = writer.toString();
			xslTemplates.add(output);
			column = new PublishColumn();
			column.setCellWidth(cellWidth + CM);
			column.setValue(output);
			// Same row rule as for tables: 9.5 + 1 stays under 19 and extends the row, while 19 +
			// 1 ends it.
			if (cellWidth + pageWidthCounter[0] >= A4_PDF_WIDTH_SIZE_IN_CM || tocCounter == partsSize) {
				tableRows.add(new ArrayList<>(tableColumns));
				tableColumns.clear();
				pubtableColumns.add(column);
				pubtableRows.add(new ArrayList<>(pubtableColumns));

				pubtableColumns.clear();
				pageWidthCounter[0] = 1;
			} else {
				tableColumns.add(output);
				pubtableColumns.add(column);
				pageWidthCounter[0] += cellWidth;
			}

			map = new HashMap<>();
			map.put(tocCounter, Util.escapeXml(image.getHeader()));
			headers.add(map);
			break;
		default:
			break;
		}

		return output;
	}
}
