/*
 * Runs report queries described by a client query model and delivers the rows as Excel, HTML, XML,
 * CSV or JSON, or as an OrbitQueryResult. getQueryResult is the hub: it resolves the report, any
 * base report, the logical model and the domain through the repository, has getQueryModel turn
 * selections, constraints and orders into a Query while binding filter parameters on the executor,
 * picks a direct pooled connection or an embedded Teiid connection, runs pre-execute blocks,
 * generates SQL with getQuery and executes it. The writers pass a ResultSetCallbackHandler so that
 * rows are written while the connection is still open. getQueryModel and generateBaseReportSql
 * change the client query model they are given (constraints, parameters, parameter values, extra
 * params, orders, query generator), so a caller that reuses a model sees those changes. A second
 * group of methods evaluates default values and formulas, either through a full query or through a
 * single SELECT that needs no table.
 */
package com.mivirel.reporting.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.opencsv.CSVWriter;
import com.opencsv.ResultSetHelperService;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.domain.ReportStatsComponent;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.export.ExportExcel;
import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.messages.LocaleHelper;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.impl.AliasAwareSqlOpenFormula;
import com.mivirel.reporting.metadata.query.impl.AliasedSelection;
import com.mivirel.reporting.metadata.query.impl.MappedQuery;
import com.mivirel.reporting.metadata.query.impl.OrbitDomainRepository;
import com.mivirel.reporting.metadata.query.impl.SqlQueryGeneratorFactory;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.metadata.query.model.Constraint;
import com.mivirel.reporting.metadata.query.model.IMetadataQueryExec;
import com.mivirel.reporting.metadata.query.model.ISqlQueryGenerator;
import com.mivirel.reporting.metadata.query.model.MetadataQueryExecFactory;
import com.mivirel.reporting.metadata.query.model.Order;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.query.model.Query;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.MetaObjectNotFoundException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.AuthorityHelper;
import com.mivirel.reporting.web.util.OrbitPreferences;
import com.sun.xml.txw2.output.DataWriter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Spring singleton service; per-call state lives in local variables and in the ClientQueryModel
 * passed in, so date formats are created inside each call rather than kept in fields.
 */
@Service
public class QueryResultService {

	private static final Logger logger = LoggerFactory.getLogger(QueryResultService.class);

	/**
	 * Date-time pattern without zone; parses string parameters that contain a 'T' and formats
	 * DATA_LAST_REFRESH_DATE and evaluated date defaults.
	 */
	private static final String paramDateFormatString = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Day, abbreviated month name, year; used for the '##'-joined prompt display text and for date
	 * and timestamp cells in the HTML output.
	 */
	private static final String oracleDateFormatString = "dd-MMM-yyyy";

	/**
	 * Plain date pattern; parses parameter strings that contain no 'T'.
	 */
	private static final String newDateFormatString = "yyyy-MM-dd";

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private MetadataQueryExecFactory metadataQueryExecFactory;

	@Autowired
	private SqlQueryGeneratorFactory sqlQueryGeneratorFactory;

	@Autowired
	private OrbitTeiidEmbeddedServer orbitTeiidEmbeddedServer;

	@Autowired
	private ExportExcel exportExcel;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private ReportStatisticsService reportStatisticsService;

	@Autowired
	private AuthorityHelper authorityHelper;

	@Autowired
	private ObjectMapper mapper;

	/**
	 * Maps a two-letter code from the user's LOCALE setting to the language name that
	 * populateLocale passes on as the LOCALE extra parameter; a code not listed here falls back to
	 * American.
	 */
	private static Map<String, String> nlsLanguageMap = new HashMap<>();

	static {
		nlsLanguageMap.put("ar", "Arabic");
		nlsLanguageMap.put("zh", "Simplified Chinese");
		nlsLanguageMap.put("bg", "Bulgarian");
		nlsLanguageMap.put("nl", "Dutch");
		nlsLanguageMap.put("ca", "Catalan");
		nlsLanguageMap.put("hr", "Croatian");
		nlsLanguageMap.put("cs", "Czech");
		nlsLanguageMap.put("da", "Danish");
		nlsLanguageMap.put("nl", "Dutch");
		nlsLanguageMap.put("en", "American");
		nlsLanguageMap.put("et", "Estonian");
		nlsLanguageMap.put("gb", "English");
		nlsLanguageMap.put("fi", "Finnish");
		nlsLanguageMap.put("fr", "French");
		nlsLanguageMap.put("de", "German");
		nlsLanguageMap.put("el", "Greek");
		nlsLanguageMap.put("he", "Hebrew");
		nlsLanguageMap.put("hu", "Hungarian");
		nlsLanguageMap.put("is", "Icelandic");
		nlsLanguageMap.put("it", "Italian");
		nlsLanguageMap.put("ja", "Japanese");
		nlsLanguageMap.put("ko", "Korean");
		nlsLanguageMap.put("la", "Latin American Spanish");
		nlsLanguageMap.put("lv", "Latvian");
		nlsLanguageMap.put("lt", "Lithuanian");
		nlsLanguageMap.put("no", "Norwegian");
		nlsLanguageMap.put("pl", "Polish");
		nlsLanguageMap.put("pt", "Portugueses");
		nlsLanguageMap.put("ro", "Romanian");
		nlsLanguageMap.put("ru", "Russian");
		nlsLanguageMap.put("sk", "Slovak");
		nlsLanguageMap.put("es", "Spanish");
		nlsLanguageMap.put("sv", "Swedish");
		nlsLanguageMap.put("th", "Thai");
		nlsLanguageMap.put("tr", "Turkish");
		nlsLanguageMap.put("uk", "Ukrainian");
		nlsLanguageMap.put("vi", "Vietnamese");
	}

	/**
	 * Renders the result into an Excel file at outputPath, filling a workbook read from the
	 * template's bytes; export failures surface as RuntimeException from inside the callback, and
	 * the output file is flushed and closed either way.
	 */
	public void writeResultToExcel(final Template template, final String outputPath, final ClientQueryModel clientQueryModel)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {
		// Copies the constraint list before the query runs, because getQueryResult can replace the
		// model's constraints (generateBaseReportSql leaves only the child data filters) and the
		// export needs the list as the caller built it.
		List<ClientConstraint> dummyconstraints = new ArrayList<ClientConstraint>();
		for (ClientConstraint clientConstraint : clientQueryModel.getConstraints()) {
			dummyconstraints.add(clientConstraint);
		}

		getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
			public void processResultSet(ResultSet rs) throws SQLException {

				InputStream inputExcel = null;
				FileOutputStream outputStream = null;
				try {
					inputExcel = new ByteArrayInputStream(template.getFileContents());
					outputStream = new FileOutputStream(outputPath);
					// Puts the copied constraints back just before export, so exportExcel sees
					// them and not the list left behind by query building.
					clientQueryModel.setConstraints(dummyconstraints);
					exportExcel.process(rs, outputStream, clientQueryModel, inputExcel);
				} catch (Exception e) {
					throw new RuntimeException("Error when generating xlsx file. Error=>" + e.getMessage(), e);
				} finally {
					// The template stream is closed quietly; an IOException while closing the
					// output is logged, so it does not hide an earlier export error.
					IOUtils.closeQuietly(inputExcel);
					if (outputStream != null) {
						try {
							outputStream.flush();
							outputStream.close();
						} catch (IOException e) {
							logger.error("IOException message {}", e);
						}
					}
				}
			}
		});

	}

	/**
	 * Streams the result as Excel into a caller-owned stream with no template; the stream is not
	 * closed here.
	 */
	public void writeResultToExcel(final OutputStream outputStream, final ClientQueryModel clientQueryModel)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {
		List<ClientConstraint> dummyconstraints = new ArrayList<ClientConstraint>();
		for (ClientConstraint clientConstraint : clientQueryModel.getConstraints()) {
			dummyconstraints.add(clientConstraint);
		}

		getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
			public void processResultSet(ResultSet rs) throws SQLException {
				try {
					// Same constraint restore as the template overload, for the same reason.
					clientQueryModel.setConstraints(dummyconstraints);
					exportExcel.process(rs, outputStream, clientQueryModel, null);
				} catch (Exception e) {
					throw new RuntimeException("Error when generating xlsx file. Error=>" + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Styled variant; delegates with applyStyles set to true.
	 */
	public void writeResultToHtml(final Writer writer, final ClientQueryModel clientQueryModel)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {
		writeResultToHtml(writer, clientQueryModel, true);
	}

	/**
	 * Writes the result as an HTML page while the ResultSet is open. With applyStyles the page
	 * gets an embedded stylesheet, a one-cell title table holding the report name, and a div
	 * wrapping the data table; without it only html, body and the bare data table are written.
	 */
	public void writeResultToHtml(final Writer writer, final ClientQueryModel clientQueryModel, boolean applyStyles)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {

		getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
			public void processResultSet(ResultSet rs) throws SQLException {
				// DataWriter emits the markup as XML elements, so cell text is escaped as XML
				// character data.
				DataWriter xmlWriter = new DataWriter(writer);
				xmlWriter.setEncoding("UTF-8");
				try {
					// Inline stylesheet for the classes used below: report-output-table on the
					// wrapper div and report-name-clm on the title cell.
					String css = "body{ background-color: #EDF1F5}\r\n" + ".report-output-table{ max-width: 1300px; "
							+ "background-color: #fff; padding: 30px; width: 100%; overflow: scroll; margin: 0px auto}\r\n"
							+ ".report-name-clm{font-weight: bold; font-size: 14pt; font-family: Calibri; " + " padding: 10px; width: max-content; "
							+ " max-width: -moz-max-content;\r\n" + " max-width: -webkit-max-content;margin: 0px auto; border-bottom: 2px solid #3B3955; margin-bottom: 20px;}"
							+ ".rpt-gnt-date{font-family: \"Helvetica Neue\", \"Helvetica Neue Bold\", \"Helvetica Neue Medium\", "
							+ "\"Helvetica Neue Light\", Helvetica, Arial; font-size: 14px; "
							+ "font-weight: 500; color: #676971; text-align: right; margin-bottom: 20px;}\r\n"
							+ ".report-output-table table { width: 100%; font-family: \"Helvetica Neue\", \"Helvetica Neue Bold\", \"Helvetica Neue Medium\", \"Helvetica Neue Light\", Helvetica, Arial;}\r\n"
							+ ".report-output-table table th{ background-color: #F5F6FA; padding-top: 15px; padding-bottom: 15px ; font-size: 13px; color: #676971; }\r\n"
							+ ".report-output-table table th:first-child{ border-radius: 5px 0px 0px 5px;}\r\n"
							+ ".report-output-table table th:last-child{ border-radius: 0px 5px 5px 0px;}\r\n"
							+ ".report-output-table table td{border-bottom: 1px solid #F1F1F3; color: #4D4F5C; padding-top: 12px; padding-bottom: 12px; text-align: center; font-size: 13px;}\r\n "
							+ ".report-output-table table tr:last-child  td{  border-bottom: none;}"
							+ ".report-output-table table td.report-name-clm{font-weight: bold; font-size: 14pt; font-family: Calibri; padding: 10px; width: max-content; "
							+ "max-width: -moz-max-content;\r\n" + "max-width: -webkit-max-content;margin: 0px auto; border-bottom: 2px solid #3B3955; margin-bottom: 20px;}";
					AttributesImpl defAttrs = new AttributesImpl();
					xmlWriter.startElement(null, "html", "html", defAttrs);
					if (applyStyles) {
						xmlWriter.startElement(null, "head", "head", defAttrs);
						AttributesImpl linAttrs = new AttributesImpl();
						linAttrs.addAttribute(null, "type", "type", null, "text/css");
						xmlWriter.startElement(null, "style", "style", linAttrs);
						xmlWriter.characters(css);
						xmlWriter.endElement(null, "style", "style");
						xmlWriter.endElement(null, "head", "head");
					}

					xmlWriter.startElement(null, "body", "body", defAttrs);
					ResultSetHelperService service = new ResultSetHelperService();
					// A null report name is written as empty text in the title cell.
					if (applyStyles) {
						AttributesImpl attrs = new AttributesImpl();
						attrs.addAttribute(null, "class", "class", null, "report-output-table");
						xmlWriter.startElement(null, "div", "div", attrs);
						xmlWriter.startElement(null, "table", "table", defAttrs);
						xmlWriter.startElement(null, "tr", "tr", defAttrs);
						AttributesImpl classattr = new AttributesImpl();
						classattr.addAttribute(null, "class", "class", null, "report-name-clm");
						xmlWriter.startElement(null, "td", "td", classattr);
						xmlWriter.characters(
								clientQueryModel.getReportName() != null ? clientQueryModel.getReportName() : "");
						xmlWriter.endElement(null, "td", "td");
						xmlWriter.endElement(null, "tr", "tr");
						xmlWriter.endElement(null, "table", "table");
					}
					List<String> dataypes = new ArrayList<>();
					xmlWriter.startElement(null, "table", "table", defAttrs);
					xmlWriter.startElement(null, "tr", "tr", defAttrs);
					// Header cells follow selection order, and the data cells below assume the
					// result columns follow the same order. Each selection must carry a DataType
					// under its 'datatype' property or the cast fails.
					for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
						xmlWriter.dataElement(null, "th", "th", defAttrs, clientSelection.getName());
						dataypes.add(((DataType) clientSelection.getProperties().get("datatype")).getName());
					}
					xmlWriter.endElement(null, "tr", "tr");

					while (rs.next()) {
						// getColumnValues formats both DATE and TIMESTAMP columns with the
						// day-month-name-year pattern, so no time of day appears in HTML cells.
						String[] values = service.getColumnValues(rs, false, oracleDateFormatString,
								oracleDateFormatString);
						xmlWriter.startElement(null, "tr", "tr", defAttrs);
						for (int i = 0; i < values.length; i++) {
							// Null cell values become empty strings.
							xmlWriter.dataElement(null, "td", "td", defAttrs, values[i] != null ? values[i] : "");
						}
						xmlWriter.endElement(null, "tr", "tr");
					}

					xmlWriter.endElement(null, "table", "table");
					if (applyStyles) {
						xmlWriter.endElement(null, "div", "div");
					}
					xmlWriter.endElement(null, "body", "body");
					xmlWriter.endElement(null, "html", "html");
					xmlWriter.endDocument();
				} catch (IOException e) {
					throw new RuntimeException("Error when generating html file. Error=>" + e.getMessage(), e);
				} catch (SAXException e) {
					throw new RuntimeException("Error when generating html file. Error=>" + e.getMessage(), e);
				}
			}
		});

	}

	/**
	 * Writes the result as XML: a REPORT root with COLS describing each selection, then a ROWSET
	 * holding one ROW per result row whose cells are elements named COL0, COL1 and so on, matching
	 * the NAME entries in COLS.
	 */
	public void writeResultToXml(final Writer writer, final ClientQueryModel clientQueryModel)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {

		getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
			public void processResultSet(ResultSet rs) throws SQLException {
				DataWriter xmlWriter = new DataWriter(writer, "UTF-8");
				try {
					ResultSetHelperService service = new ResultSetHelperService();
					AttributesImpl attrs = new AttributesImpl();

					xmlWriter.startDocument();
					xmlWriter.startElement(null, "REPORT", "REPORT", attrs);
					xmlWriter.startElement(null, "COLS", "COLS", attrs);

					int j = 0;
					for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
						xmlWriter.startElement(null, "COL", "COL", attrs);
						// NAME is the positional tag COL<j> that row cells reuse; e.g. the third
						// selection is COL2 and its values appear as COL2 elements in the rows.
						xmlWriter.dataElement(null, "NAME", "NAME", attrs, "COL" + j++);
						xmlWriter.dataElement(null, "LABEL", "LABEL", attrs, clientSelection.getName());
						xmlWriter.dataElement(null, "TYPE", "TYPE", attrs,
								((DataType) clientSelection.getProperties().get("datatype")).getName());
						// FORMAT is written only when the selection has a non-null 'fmt' property.
						if (clientSelection.getProperties().containsKey("fmt")
								&& clientSelection.getProperties().get("fmt") != null) {
							xmlWriter.dataElement(null, "FORMAT", "FORMAT", attrs,
									(String) clientSelection.getProperties().get("fmt"));
						}
						xmlWriter.endElement(null, "COL", "COL");
					}
					xmlWriter.endElement(null, "COLS", "COLS");

					xmlWriter.startElement(null, "ROWSET", "ROWSET", attrs);
					while (rs.next()) {
						// Dates come out as yyyy-MM-dd and timestamps as yyyy-MM-dd kk:mm:ss,
						// where kk is the hour counted 1 to 24.
						String[] values = service.getColumnValues(rs, false, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
						xmlWriter.startElement(null, "ROW", "ROW", attrs);
						for (int i = 0; i < values.length; i++) {
							// Cell elements are named by column position, not by selection label.
							xmlWriter.dataElement(null, "COL" + i, "COL" + i, attrs, values[i]);
						}
						xmlWriter.endElement(null, "ROW", "ROW");
					}
					xmlWriter.endElement(null, "ROWSET", "ROWSET");
					xmlWriter.endElement(null, "REPORT", "REPORT");
					xmlWriter.endDocument();
				} catch (IOException e) {
					throw new RuntimeException("Error when generating xml file. Error=>" + e.getMessage(), e);
				} catch (SAXException e) {
					throw new RuntimeException("Error when generating xml file. Error=>" + e.getMessage(), e);
				}
			}
		});

	}

	/**
	 * Writes a header row of selection names and then the rows as CSV; a null separator becomes a
	 * comma, while the quote and escape characters go to CSVWriter as given.
	 */
	public void writeResultToCsv(final Writer writer, final ClientQueryModel clientQueryModel, Character separator,
			Character quoteCharacter, Character escapeCharacter) throws OrbitMetadataException,
			QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {

		getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
			public void processResultSet(ResultSet rs) throws SQLException {

				String[] columns = new String[clientQueryModel.getSelections().size()];
				int i = 0;
				for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
					columns[i] = clientSelection.getName();
					i++;
				}

				// Comma is the fallback delimiter.
				Character sep = ',';
				if (separator != null) {
					sep = separator;
				}
				logger.debug("Delimiter : [{}], Quote Charecter : [{}], Escape Charecter : [{}]", sep, quoteCharacter,
						escapeCharacter);
				CSVWriter csvWriter = new CSVWriter(writer, sep, quoteCharacter, escapeCharacter);
				csvWriter.writeNext(columns);

				try {
					// writeAll with false leaves out the ResultSet's own column names, since the
					// header was already written from the selections.
					csvWriter.writeAll(rs, false);
				} catch (IOException e) {
					throw new RuntimeException("Error when generating csv file. Error=>" + e.getMessage(), e);
				} finally {
					try {
						// Closing the CSVWriter also closes the caller's writer; errors while
						// closing are ignored.
						csvWriter.close();
					} catch (IOException e) {
					}
				}
			}
		});
	}

	/**
	 * Runs the query without a callback, wraps rows and column descriptors in a QueryResult and
	 * serializes it with the injected Jackson mapper. Any failure, the declared query exceptions
	 * included, is rethrown as RuntimeException, and the writer is closed whether or not
	 * serialization succeeds.
	 */
	public void writeResultToJSON(Writer writer, ClientQueryModel clientQueryModel)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {

		try {
			OrbitQueryResult result = getQueryResult(clientQueryModel);

			int i = 0;
			List<SortedMap<String, Object>> columns = new ArrayList<SortedMap<String, Object>>();
			List<ClientSelection> selections = clientQueryModel.getSelections();
			for (ClientSelection clientSelection : selections) {
				// Case-insensitive key order, so the descriptor keys serialize alphabetically
				// regardless of letter case.
				SortedMap<String, Object> columnMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				// Columns are matched to selections by position: the i-th selection takes the i-th
				// result column name as its dataIndex, so the result needs at least as many
				// columns as there are selections, in the same order.
				String columnName = result.getColumnNames()[i];

				columnMap.put("text", clientSelection.getName());

				columnMap.put("categoryId", clientSelection.getCategoryId());
				columnMap.put("logicalColumnId", clientSelection.getLogicalColumnId());
				columnMap.put("formula", clientSelection.getFormula());
				columnMap.put("dimension", clientSelection.getDimension());
				columnMap.put("dataIndex", columnName);
				columnMap.put("properties", clientSelection.getProperties());
				columnMap.put("reportColumnId", clientSelection.getReportColumnId());

				columns.add(columnMap);

				i++;
			}

			QueryResult queryResult = new QueryResult(result.getRowsByIndex(), columns.toArray(new SortedMap[0]),
					result.getExecutedQuery());
			// Copies whether max rows cut the result short and the total row count, and echoes the
			// model's properties back to the client.
			queryResult.setRowsLimited(result.isLimitedByMaxRows());
			queryResult.setRowCount(result.getRowCount());
			queryResult.setProperties(clientQueryModel.getProperties());

			mapper.writeValue(writer, queryResult);
		} catch (Exception e) {
			throw new RuntimeException("Error when generating JSON file. Error=>" + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Collects the whole result into an OrbitQueryResult, with no row callback.
	 */
	public OrbitQueryResult getQueryResult(ClientQueryModel clientQueryModel) throws OrbitMetadataException,
			QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {
		return getQueryResult(clientQueryModel, null);
	}

	/**
	 * Runs with an optional row callback and without forcing a Teiid redeploy.
	 */
	public OrbitQueryResult getQueryResult(ClientQueryModel clientQueryModel, ResultSetCallbackHandler rch)
			throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException,
			DataSourceConnectionFailedException {
		return getQueryResult(clientQueryModel, rch, false);
	}

	/**
	 * Main execution path: resolves the report context, builds the Query, picks dialect and
	 * connection, binds parameters, runs or hands over pre-execute blocks and executes through the
	 * metadata query executor. A non-null rch is given to the executor for the open ResultSet.
	 * reDeploy is passed to the Teiid deployment. Failures inside the execution block are recorded
	 * in report statistics and rethrown unchanged, and the connection is closed before returning
	 * either way.
	 */
	public OrbitQueryResult getQueryResult(ClientQueryModel clientQueryModel, ResultSetCallbackHandler rch,
			boolean reDeploy) throws OrbitMetadataException, QueryExecutorCreationException,
			OrbitQueryExecutionException, DataSourceConnectionFailedException {

		IMetadataQueryExec iMetadataQueryExec = null;
		MappedQuery baseMappedQuery = null;
		ClientReport baseReport = null;
		Report mainReport = null;

		// A saved report with a parent runs on top of that parent: the parent becomes both the
		// base report (converted to a ClientReport) and the main report whose pre-execute block
		// applies. A report without a parent is the main report and has no base.
		if (clientQueryModel.getReportId() != null && clientQueryModel.getReportId() > 0) {
			Report report = (Report) metaObjectRepository.getOne(clientQueryModel.getReportId());
			if (report != null && report.getParentMetaObject() != null) {
				baseReport = metaObjectService.convertToClientReport((Report) report.getParentMetaObject());
				mainReport = (Report) report.getParentMetaObject();
			} else {
				mainReport = report;
			}
		} else if (clientQueryModel.getBaseReportId() != null && clientQueryModel.getBaseReportId() > 0) {
			Report report = (Report) metaObjectRepository.getOne(clientQueryModel.getBaseReportId());
			mainReport = report;
			if (report != null) {
				baseReport = metaObjectService.convertToClientReport(report);
			}
		}
		// With a base report, its SQL is generated first; then its business object, logical model
		// and domain ids and its parameters are copied onto the client model, so the lookups below
		// resolve the base report's metadata.
		if (baseReport != null) {
			Category businessObject1 = null;
			LogicalModel logicalModel1 = null;

			if (baseReport.getBusinessObjectId() != null) {
				businessObject1 = (Category) metaObjectRepository.getOne(baseReport.getBusinessObjectId());
			}

			if (baseReport.getLogicalModelId() != null) {
				logicalModel1 = (LogicalModel) metaObjectRepository.getOne(baseReport.getLogicalModelId());
			} else {
				// Without a logical model id the business object's parent is used, so the base
				// report must then have a business object.
				logicalModel1 = (LogicalModel) businessObject1.getParent();
			}
			try {
				iMetadataQueryExec = metadataQueryExecFactory
						.getMetadataQueryExecutor(logicalModel1.getQueryExecName());
			} catch (Exception e) {
				throw new QueryExecutorCreationException(e.getLocalizedMessage(), e);
			}

			// The executor created here is reused below, so parameter values bound while
			// generating the base SQL stay on it for the main run.
			baseMappedQuery = generateBaseReportSql(clientQueryModel, baseReport, false, iMetadataQueryExec);

			clientQueryModel.setBusinessObjectId(baseReport.getBusinessObjectId());
			clientQueryModel.setLogicalModelId(baseReport.getLogicalModelId());
			clientQueryModel.setDomainId(baseReport.getDomainId());
			clientQueryModel.setParameters(baseReport.getClientQueryModel().getParameters());

		}
		Domain domain = null;

		logger.debug("Business object id=>{}", clientQueryModel.getBusinessObjectId());

		Category businessObject = null;
		LogicalModel logicalModel = null;

		if (clientQueryModel.getBusinessObjectId() != null) {
			businessObject = (Category) metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
		}

		// The logical model comes from its id when given, otherwise from the business object's
		// parent; the domain likewise comes from its id, otherwise from the logical model.
		if (clientQueryModel.getLogicalModelId() != null) {
			logicalModel = (LogicalModel) metaObjectRepository.getOne(clientQueryModel.getLogicalModelId());
		} else {
			logicalModel = (LogicalModel) businessObject.getParent();
		}

		if (clientQueryModel.getDomainId() != null) {
			domain = (Domain) metaObjectRepository.getOne(clientQueryModel.getDomainId());
		} else {
			domain = logicalModel.getDomain();
		}

		OrbitQueryResult result = null;

		// create instance of QueryExec with queryExecName
		try {
			// Created here only when no base report already created one.
			if (iMetadataQueryExec == null) {
				iMetadataQueryExec = metadataQueryExecFactory.getMetadataQueryExecutor(logicalModel.getQueryExecName());
			}
		} catch (Exception e) {
			throw new QueryExecutorCreationException(e.getLocalizedMessage(), e);
		}

		// construct the query model the sql generators work from
		Query queryModel = getQueryModel(clientQueryModel, domain, logicalModel, iMetadataQueryExec, baseMappedQuery);

		// The base report's mapped query is handed to the SQL generator as the MAPPED_QUERY input.
		if (baseMappedQuery != null) {
			queryModel.getInputs().put("MAPPED_QUERY", baseMappedQuery);
		}

		// setting maxrows and timeout
		logger.debug("Report Type=>{}", clientQueryModel.getReportType());

		// Interactive runs: positive values from the query settings win, otherwise the
		// OrbitPreferences limits apply; e.g. maxRows 0 or null uses getMaxRowLimit().
		if (!clientQueryModel.isScheduledRun()) {
			iMetadataQueryExec.setMaxRows(
					clientQueryModel.getQuerySettings().getMaxRows() != null
							&& clientQueryModel.getQuerySettings().getMaxRows() > 0
									? clientQueryModel.getQuerySettings().getMaxRows()
									: OrbitPreferences.getMaxRowLimit());
			iMetadataQueryExec.setQueryTimeout(
					clientQueryModel.getQuerySettings().getQueryTimeout() != null
							&& clientQueryModel.getQuerySettings().getQueryTimeout() > 0
									? clientQueryModel.getQuerySettings().getQueryTimeout()
									: OrbitPreferences.getQueryTimeout());
		} else {
			// A scheduled run with no schedule settings gets empty ones, so limit and timeout fall
			// back to the preferences.
			if (clientQueryModel.getScheduleQuerySettings() == null) {
				clientQueryModel.setScheduleQuerySettings(new QuerySettings());
			}

			logger.debug("Scheduler query row limit=>{}", clientQueryModel.getScheduleQuerySettings().getMaxRows());
			// The row cap is set only when applyRowLimit is on and the schedule max rows is not
			// -99; with -99 no max rows is set on the executor.
			if (clientQueryModel.isApplyRowLimit()
					&& !Integer.valueOf(-99).equals(clientQueryModel.getScheduleQuerySettings().getMaxRows())) {
				iMetadataQueryExec.setMaxRows(
						clientQueryModel.getScheduleQuerySettings().getMaxRows() != null
								&& clientQueryModel.getScheduleQuerySettings().getMaxRows() > 0
										? clientQueryModel.getScheduleQuerySettings().getMaxRows()
										: OrbitPreferences.getMaxRowLimit());
			}
			// The timeout is applied on scheduled runs whether or not the row cap is.
			iMetadataQueryExec.setQueryTimeout(
					clientQueryModel.getScheduleQuerySettings().getQueryTimeout() != null
							&& clientQueryModel.getScheduleQuerySettings().getQueryTimeout() > 0
									? clientQueryModel.getScheduleQuerySettings().getQueryTimeout()
									: OrbitPreferences.getQueryTimeout());
		}

		// Read after getQueryModel, which has already written the generated filter parameter
		// values into this map.
		Map<String, Object> parameters = clientQueryModel.getParameterValues(); // parameters

		try {
			// Extra Parameter objects under PUB_QUERY_PARAMS are appended to the query model; a
			// value of the wrong type there is only logged at debug level.
			if (clientQueryModel.getProperties() != null
					&& clientQueryModel.getProperties().get("PUB_QUERY_PARAMS") != null
					&& !((List) clientQueryModel.getProperties().get("PUB_QUERY_PARAMS")).isEmpty()) {
				queryModel.getParameters().addAll((List<Parameter>) clientQueryModel.getProperties().get("PUB_QUERY_PARAMS"));
			}
		} catch (Exception e3) {
			logger.debug("Error when set the parameters to each child query model of the publisher report.", e3);
		}
		Set<String> keys = parameters.keySet();

		// Each value is bound to the first query-model parameter with the same name; a name with
		// no matching parameter is not bound.
		for (String key : keys) {
			List<Parameter> params = queryModel.getParameters();
			for (Parameter parameter : params) {
				if (parameter.getName().equals(key)) {
					iMetadataQueryExec.setParameter(parameter, parameters.get(key));
					break;
				}
			}
		}

		User loggedInUser = SecurityUtils.loggedInUser();
		// Binds the logged-in user's login, id, auth user id, email and tenant short name under
		// fixed names that generated SQL can reference.
		iMetadataQueryExec.setParameter(new Parameter("$$$$ORBIT_USER_NAME$$$$", DataType.STRING, loggedInUser.getLogin()), null);
		iMetadataQueryExec.setParameter(new Parameter("$$$$ORBIT_USER_ID$$$$", DataType.INTEGER, loggedInUser.getId()), null);
		iMetadataQueryExec.setParameter(new Parameter("$$$$ORBIT_AUTH_USER_ID$$$$", DataType.INTEGER, loggedInUser.getAuthUserId()), null);
		iMetadataQueryExec.setParameter(new Parameter("$$$$ORBIT_USER_EMAIL$$$$", DataType.STRING, loggedInUser.getEmail()), null);
		iMetadataQueryExec.setParameter(new Parameter("$$$$ORBIT_CURRENT_TENANT$$$$", DataType.STRING, loggedInUser.getTenant().getShortName()), null);

		// Starts as the logical model's physical model; the table scan below may replace it.
		SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) queryModel.getLogicalModel().getPhysicalModel();
		logger.debug("Got the Physical model object=>{}", sqlPhysicalModel != null);
		Connection conn = null;
		String dialectType = null;
		try {
			// dsMap collects distinct datasources by id; its size, together with the web-service
			// flag, decides between one direct connection and the embedded Teiid server.
			HashMap<Long, Object> dsMap = new HashMap<Long, Object>();
			List<LogicalTable> logicalTables = queryModel.getLogicalModel().getLogicalTables();
			SqlDataSource sqlDataSource = null;
			boolean webService = false;

			// With a logical table id only the matching table is examined and dsMap stays empty,
			// so Teiid is used only when that table's physical model has the WEBSERVICE property.
			if (clientQueryModel.getLogicalTableId() != null) {
				for (LogicalTable logicalTable : logicalTables) {
					if (clientQueryModel.getLogicalTableId().longValue() == logicalTable.getId().longValue()) {
						sqlPhysicalModel = (SqlPhysicalModel) logicalTable.getPhysicalTable().getPhysicalModel();

						if (sqlPhysicalModel.getProperty("WEBSERVICE") != null) {
							webService = true;
						}
					}
				}
			} else {
				// Otherwise all tables are scanned: a web-service table sets the flag and any
				// other adds its datasource. After the loop sqlPhysicalModel is the last table's,
				// and its datasource serves the direct path.
				for (LogicalTable logicalTable : logicalTables) {
					sqlPhysicalModel = (SqlPhysicalModel) logicalTable.getPhysicalTable().getPhysicalModel();

					if (sqlPhysicalModel.getProperty("WEBSERVICE") != null) {
						webService = true;
					} else {
						dsMap.put(sqlPhysicalModel.getDatasource().getId(), sqlPhysicalModel.getDatasource());
					}
				}
			}

			// E.g. tables on datasources 5, 5 and 7 give dsMap size 2, so the model is federated
			// through Teiid; tables all on datasource 5 give size 1 and a direct connection using
			// that datasource's dialect.
			if (dsMap.size() > 1 || webService) {
				dialectType = "TEIID";
				for (LogicalTable logicalTable : logicalTables) {

					// Tables whose sttt property is INLINE_SQL and whose nq property is true are
					// rewritten below into a Teiid native call.
					TargetTableType type = (TargetTableType) logicalTable.getProperty("sttt");
					boolean nativeFlag = false;
					if (logicalTable.getProperty("nq") != null) {
						nativeFlag = (Boolean) logicalTable.getProperty("nq");
					}
					if (type == TargetTableType.INLINE_SQL && nativeFlag) {
						String tableSql = (String) logicalTable.getProperty("stt");
						StringBuilder sb = new StringBuilder();
						int ind = 0;

						List<IPhysicalColumn> pCols = logicalTable.getPhysicalTable().getPhysicalColumns();
						// Sorts the table's physical columns in place by id, which fixes the order
						// of the ARRAYTABLE column list.
						pCols.sort((h1, h2) -> (h1.getId().compareTo(h2.getId())));

						for (IPhysicalColumn physicalColumn : pCols) {
							// Column types use the lowercase DataType name, with datetime mapped
							// to timestamp and decimal to bigdecimal; other names pass through
							// unchanged.
							String teiidDataType = physicalColumn.getDataType().getName().toLowerCase();
							if ("datetime".equals(teiidDataType)) {
								teiidDataType = "timestamp";
							} else if ("decimal".equals(teiidDataType)) {
								teiidDataType = "bigdecimal";
							}
							if (ind > 0) {
								sb.append(",");
							}
							// The column name is the 'al' property, or the 'tc' property when 'al'
							// is blank.
							String columnAlias = (String) physicalColumn.getProperty("al");
							if (StringUtils.isBlank(columnAlias)) {
								columnAlias = (String) physicalColumn.getProperty("tc");
							}
							sb.append("\"" + columnAlias + "\" " + teiidDataType);
							ind++;
						}

						// Single quotes in the inline SQL are doubled, since the SQL is embedded
						// in a quoted string literal.
						tableSql = StringEscapeUtils.escapeSql(tableSql);
						logger.debug("Escaped sql string=>{}", tableSql);
						// E.g. physical columns AMOUNT (decimal, id 1) and CREATED (datetime, id
						// 2) produce ARRAYTABLE(w.tuple COLUMNS "AMOUNT" bigdecimal,"CREATED"
						// timestamp) over the native call.
						String nativeQuerySql = "select x.* FROM (call " + logicalTable.getObjectKey() + ".native('"
								+ tableSql + "')) w, ARRAYTABLE(w.tuple COLUMNS " + sb.toString() + ") AS x";

						// Stored in the query inputs under the table's object key plus
						// '.TARGET_TABLE' for the SQL generator.
						queryModel.getInputs().put(logicalTable.getObjectKey() + ".TARGET_TABLE", nativeQuerySql);
						logger.debug("Converted teiid query=>{}", nativeQuerySql);
					}
				}

				// Deploys the logical model to the embedded server, forcing a redeploy when
				// reDeploy is set; on failure the model is undeployed and the error rethrown
				// carrying only its message.
				try {
					orbitTeiidEmbeddedServer.deployLogicalModel(queryModel.getLogicalModel(), reDeploy);
					logger.debug("Logical model deployed successfully.");
				} catch (Exception e) {
					orbitTeiidEmbeddedServer.unDeployLogicalModel(logicalModel);
					throw new RuntimeException("Error=>" + e.getMessage());
				}
			} else {
				// Direct path: the chosen physical model's datasource supplies the dialect.
				sqlDataSource = sqlPhysicalModel.getDatasource();
				dialectType = sqlDataSource.getDialectType();
			}

			if (dsMap.size() > 1 || webService) {
				// The VDB is named by the logical model's object key; a failure to connect is only
				// logged and ends in the null check below.
				String vdbName = queryModel.getLogicalModel().getObjectKey();
				try {
					conn = orbitTeiidEmbeddedServer.getConnection(vdbName);
					logger.debug("Teiid connection is created=>{}", conn != null);
				} catch (Exception e) {
					logger.error("Error when deploying VBD=>{}", vdbName, e);
				}
			} else {
				// Pooled connection; autocommit is switched off when it is on, and a failure doing
				// so is logged and ignored.
				conn = getConnection(sqlDataSource);
				if (conn != null) {
					try {
						if (conn.getAutoCommit()) {
							conn.setAutoCommit(false);
						}
					} catch (Exception e) {
						logger.error("Eaten Error {}", e.toString());
					}
				}
			}

			// Either path can yield null (e.g. no datasource and no staging key), which ends the
			// run here.
			if (conn == null) {
				throw new DataSourceConnectionFailedException("Failed to get Connection");
			}

			boolean isOracleFusionQuery = false;
			// fusion_query models generate SQL with the Oracle dialect, and the domain's DATA_NODE
			// SqlNode is passed to the executor as the 'sqlNode' extra parameter.
			if ("fusion_query".equals(logicalModel.getQueryExecName())) {
				SqlNode sqlNode = (SqlNode) domain.getProperty("DATA_NODE");
				dialectType = "ORACLE";
				isOracleFusionQuery = true;
				clientQueryModel.getExtraParams().put("sqlNode", sqlNode);
			}
			// The last argument asks for prepared-statement SQL, except for fusion queries and the
			// ATHENA dialect.
			MappedQuery mappedQuery = getQuery(queryModel, null, parameters, clientQueryModel.getQueryGenerator(),
					dialectType, !isOracleFusionQuery && !"ATHENA".equals(dialectType));
			// The base query's parameters are placed in front of the outer query's, e.g. base [p1]
			// and outer [f1, f2] give [p1, f1, f2].
			if (baseMappedQuery != null && baseMappedQuery.getParamList() != null) {
				if (mappedQuery.getParamList() != null) {
					mappedQuery.getParamList().addAll(0, baseMappedQuery.getParamList());
				} else {
					mappedQuery.setParamList(baseMappedQuery.getParamList());
				}
			}

			// Execute Triggers pre-processor logic before executing main query
			preProcessTriggers(conn, queryModel, parameters, logicalModel, businessObject);

			// getting the logical model's initialization block
			String plSqlBlock = getLogicalModelOracleSecurityBlock(logicalModel);

			String qen = logicalModel.getQueryExecName();
			// A row-level-security block that is blank, or that belongs to an oracle_erp,
			// orbit_content or default_with_param_init model, is handed to the executor as
			// LM_PRE_EXECUTE_BLOCK (possibly null); otherwise it runs here on the connection
			// before the main query, and a failure aborts the run.
			if (!StringUtils.isNotBlank(plSqlBlock) || StringUtils.equalsAnyIgnoreCase(qen, "oracle_erp",
					"orbit_content", "default_with_param_init")) {
				clientQueryModel.getExtraParams().put("LM_PRE_EXECUTE_BLOCK", plSqlBlock);
			} else {
				try {
					executeInitBlock(conn, plSqlBlock, mappedQuery, parameters);
				} catch (Exception e) {
					throw new RuntimeException("Error when executing Pre-Execute block=>" + e.getMessage());
				}
			}

			// Report level pre-execute block: run it here or hand it to the executor
			if (mainReport != null) {
				// The main report's PRE_EXECUTE_BLOCK follows the same split: run here for other
				// executors, handed over for those three.
				String reportPreExecuteBlock = (String) mainReport
						.getProperty("PRE_EXECUTE_BLOCK");
				if (StringUtils.isNotBlank(reportPreExecuteBlock)) {

					if (!StringUtils.equalsAnyIgnoreCase(qen, "oracle_erp", "orbit_content",
							"default_with_param_init")) {

						try {
							executeInitBlock(conn, reportPreExecuteBlock, mappedQuery, parameters);
						} catch (Exception e) {
							throw new RuntimeException("Error when executing Pre-Execute block=>" + e.getMessage());
						}
					} else {
						clientQueryModel.getExtraParams().put("PRE_EXECUTE_BLOCK",
								reportPreExecuteBlock);
					}
				} else {
					// A blank report block removes any PRE_EXECUTE_BLOCK left in the extra params,
					// e.g. by an earlier run with the same model.
					clientQueryModel.getExtraParams().remove("PRE_EXECUTE_BLOCK");
				}
			}

			// oracle_erp and orbit_content executors receive the datasource user name and the NLS
			// language for the user's locale.
			if ("oracle_erp".equals(logicalModel.getQueryExecName())
					|| "orbit_content".equals(logicalModel.getQueryExecName())) {

				SqlDataSource datasource = sqlPhysicalModel.getDatasource();
				if (datasource != null) {
					Long id = datasource.getId();
					// User name from the authority pool for this datasource, falling back to the
					// login.
					clientQueryModel.getExtraParams().put("USER_NAME", populateAuthorityUserName(id, loggedInUser.getLogin()));
					clientQueryModel.getExtraParams().put("LOCALE", populateLocale(loggedInUser));
				}
			}

			Map<String, Object> inputs = new HashMap<>();

			// Executor inputs are rebuilt per run; only the 'mode' key is set, and only for
			// DEFAULT mode.
			if ("DEFAULT".equals(clientQueryModel.getMode())) {
				inputs.put("mode", "default");
			}

			iMetadataQueryExec.setInputs(inputs); // Inputs
			iMetadataQueryExec.setDialectName(dialectType);

			// The domain's last refresh time, or the current time when it has none, formatted with
			// the parameter date-time pattern.
			Date dataRefreshDate = new Date();
			if (domain.getLastRefreshDate() != null) {
				dataRefreshDate = domain.getLastRefreshDate();
			}

			DateFormat df = new SimpleDateFormat(paramDateFormatString);

			clientQueryModel.getExtraParams().put("DATA_LAST_REFRESH_DATE", df.format(dataRefreshDate));

			// Runs the mapped query; the extra params carry the pre-execute blocks, user details
			// and refresh date set above.
			result = iMetadataQueryExec.getResults(mappedQuery, conn, clientQueryModel.getExtraParams(), rch);

			// A successful run is recorded with the dashboard-part or report component code and no
			// error message.
			reportStatisticsService.recordReportRun(clientQueryModel, result, clientQueryModel.isDashboardPart()
					? ReportStatsComponent.DashboardPart.getCode() : ReportStatsComponent.Report.getCode(), null);

			// Add the Trigger post-processing logic after a successful query
			// execution
			postProcessTriggers(conn, queryModel, parameters, result, logicalModel, businessObject);

		} catch (Exception e) {
			// On failure, a logical model deployed to Teiid is undeployed; errors while
			// undeploying are ignored.
			try {
				if ("TEIID".equals(dialectType)) {
					orbitTeiidEmbeddedServer.unDeployLogicalModel(logicalModel);
				}
			} catch (Exception ex) { // Ignore this
			}

			// The failed run is recorded with the exception message; result may still be null at
			// this point.
			reportStatisticsService.recordReportRun(clientQueryModel, result, clientQueryModel.isDashboardPart()
					? ReportStatsComponent.DashboardPart.getCode() : ReportStatsComponent.Report.getCode(),
					e.getMessage());
			logger.error("Error when getting results", e);
			// Rethrown as is; Java's precise rethrow keeps it within the declared checked
			// exceptions.
			throw e;
		} finally {
			// Closed quietly whether the run succeeded or failed; on the Teiid path this is the
			// VDB connection.
			DbUtils.closeQuietly(conn);

		}
		return result;
	}

	private Object getJsonFormattedData(Object subObj) {
		if (subObj instanceof String) {
			JsonParser jsonParser = new JsonParser();
			return jsonParser.parse((String) subObj);
		} else {
			return new Gson().toJson(subObj);
		}
	}

	/**
	 * Returns the NLS language name for the user's LOCALE setting, e.g. 'fr' gives French; a
	 * missing or unlisted code gives American.
	 */
	private String populateLocale(User loggedInUser) {
		String nlsLanguage = "American";
		if (nlsLanguageMap.containsKey(loggedInUser.getSettings().get("LOCALE"))) {
			nlsLanguage = nlsLanguageMap.get(loggedInUser.getSettings().get("LOCALE"));
		}
		return nlsLanguage;
	}

	/**
	 * Maps a login to the user name kept for a datasource in the authority pool. Without a
	 * positive datasource id, or when the pool returns a blank name, userLogin is returned. The
	 * pool lookup itself uses the current login from SecurityUtils, not userLogin.
	 */
	protected String populateAuthorityUserName(Long sqlDataSourceId, String userLogin) {
		String userName = userLogin;
		if (sqlDataSourceId != null && sqlDataSourceId > 0) {
			logger.debug("Recieved datasource id {}", sqlDataSourceId);
			userName = authorityHelper.getAuthorizationUsernameFromADUsernamePoolByDatasource(SecurityUtils.getCurrentLogin(),
					null, sqlDataSourceId);
		}
		if (StringUtils.isBlank(userName)) {
			userName = userLogin;
		}
		return userName;
	}

	/**
	 * Builds the base report's MappedQuery and reshapes the child's constraints: logical-model
	 * filters are merged into the base model, child values override matching base constraints,
	 * child data filters are split between base and child, then the base Query is built and its
	 * SQL generated. Base parameter values are bound on the shared executor. Both the base
	 * ClientQueryModel and the child's constraint list are changed.
	 */
	private MappedQuery generateBaseReportSql(ClientQueryModel clientQueryModel, ClientReport baseReport, boolean reDeploy,
			IMetadataQueryExec iMetadataQueryExec)
			throws QueryExecutorCreationException, OrbitMetadataException {
		logger.debug("Getting base report sql");

		ClientQueryModel model = baseReport.getClientQueryModel();
		if (model != null) {
			// Each logical-model filter's condition is tied to its parameter by name and given
			// value type 3.
			List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) baseReport.getLogicalModelProperties()
					.get("filters");
			if (logicalModelFilters != null) {
				List<ClientConstraint> lmFilters = new ArrayList<ClientConstraint>();
				List<ClientParameter> lmParams = new ArrayList<ClientParameter>();

				for (LogicalModelFilter logicalModelFilter : logicalModelFilters) {
					ClientConstraint lmFilter = logicalModelFilter.getCondition();
					lmFilter.setParameterName(logicalModelFilter.getParameter().getName());
					lmFilter.setValueType(3);
					lmFilters.add(logicalModelFilter.getCondition());
					lmParams.add(logicalModelFilter.getParameter());
				}
				if (CollectionUtils.isNotEmpty(lmFilters)) {
					int cnt = 0;
					// Finds the index of the first value-type-3 base constraint and inserts the
					// filters there. E.g. base [A(type 1), B(type 3)] plus filter F gives [A, F,
					// B], while parameters [PB] become [PF, PB], so value-type-3 constraints and
					// parameters keep the same relative order.
					for (ClientConstraint baseClientConstraint : model.getConstraints()) {
						if (baseClientConstraint.getValueType() == 3) {
							break;
						}
						cnt++;
					}
					model.getConstraints().addAll(cnt, lmFilters);
					model.getParameters().addAll(0, lmParams);
				}
			}
		}

		int psequence = 0;

		// Walks value-type-3 base constraints in order; the k-th one takes the name of the child's
		// k-th parameter when it has no name of its own.
		for (int k = 0; k < model.getConstraints().size(); k++) {
			ClientConstraint c = model.getConstraints().get(k);
			if (c.getValueType() == 3) {
				ClientParameter cparam = null;
				if (clientQueryModel.getParameters().size() > psequence) {
					cparam = clientQueryModel.getParameters().get(psequence);
				}
				if (cparam != null) {
					if (StringUtils.isBlank(c.getParameterName())) {
						c.setParameterName(cparam.getName());
					}
				}
				psequence++;
			}
		}

		List<ClientConstraint> baseConstraints = model.getConstraints();
		List<ClientConstraint> constraints = clientQueryModel.getConstraints();
		for (ClientConstraint clientConstraint : constraints) {
			for (ClientConstraint baseClientConstraint : baseConstraints) {
				// A child constraint with value type above 1 hands its value, values and value
				// objects to the first base constraint with the same non-null constraint key.
				if (clientConstraint.getValueType() > 1
						&& clientConstraint.getConstraintKey() != null && clientConstraint.getConstraintKey()
								.equals(baseClientConstraint.getConstraintKey())) {
					baseClientConstraint.setValue(clientConstraint.getValue());
					baseClientConstraint.setValues(clientConstraint.getValues());
					baseClientConstraint.setValueObject(clientConstraint.getValueObject());
					baseClientConstraint.setValueObjects(clientConstraint.getValueObjects());
					break;
				}
			}
		}

		List<ClientConstraint> dataFilters = new ArrayList<ClientConstraint>();
		List<ClientConstraint> childDataFilters = new ArrayList<ClientConstraint>();

		for (ClientConstraint clientConstraint : constraints) {
			// Child filters of value type 1 or lower are split: those whose selection has no
			// logical column id move to the front of the base query's constraints, the rest stay
			// with the child. Child constraints of higher value type are dropped from the child
			// after the override above.
			if (clientConstraint.getValueType() <= 1
					&& clientConstraint.getClientSelection() != null
					&& clientConstraint.getClientSelection().getLogicalColumnId() == null) {
				dataFilters.add(clientConstraint);
			} else if (clientConstraint.getValueType() <= 1) {
				childDataFilters.add(clientConstraint);
			}
		}

		if (CollectionUtils.isNotEmpty(dataFilters)) {
			baseConstraints.addAll(0, dataFilters);
		}

		// From here the child model carries only its own data filters; a caller needing the
		// earlier list must copy it first, as writeResultToExcel does.
		clientQueryModel.setConstraints(childDataFilters);

		Domain domain = null;

		logger.debug("Business object id=>{}", clientQueryModel.getBusinessObjectId());

		Category businessObject = null;
		LogicalModel logicalModel = null;

		// Business object, logical model and domain are resolved from the base model with the same
		// fallbacks as in getQueryResult.
		if (model.getBusinessObjectId() != null) {
			businessObject = (Category) metaObjectRepository.getOne(model.getBusinessObjectId());
		}

		if (model.getLogicalModelId() != null) {
			logicalModel = (LogicalModel) metaObjectRepository.getOne(model.getLogicalModelId());
		} else {
			logicalModel = (LogicalModel) businessObject.getParent();
		}

		if (model.getDomainId() != null) {
			domain = (Domain) metaObjectRepository.getOne(model.getDomainId());
		} else {
			domain = logicalModel.getDomain();
		}

		// construct the query model the sql generators work from
		Query queryModel = getQueryModel(model, domain, logicalModel, iMetadataQueryExec, null);
		// Overrides whatever row limit getQueryModel set with -1.
		queryModel.setLimit(-1);

		Map<String, Object> parameters = model.getParameterValues(); // parameters

		Set<String> keys = parameters.keySet();

		// Base parameter values are bound on the executor by name; null keys are skipped.
		for (String key : keys) {
			if (key != null) {
				List<Parameter> params = queryModel.getParameters();
				for (Parameter parameter : params) {
					if (parameter.getName().equals(key)) {
						iMetadataQueryExec.setParameter(parameter, parameters.get(key));
						break;
					}
				}
			}
		}

		SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) queryModel.getLogicalModel().getPhysicalModel();
		logger.debug("Got the Physical model object=>{}", sqlPhysicalModel != null);
		String dialectType = null;
		HashMap<Long, Object> dsMap = new HashMap<Long, Object>();
		List<LogicalTable> logicalTables = queryModel.getLogicalModel().getLogicalTables();

		boolean webService = false;
		// All tables are scanned here, with no logical-table shortcut; more than one datasource or
		// any web-service table deploys the model to Teiid.
		for (LogicalTable logicalTable : logicalTables) {
			sqlPhysicalModel = (SqlPhysicalModel) logicalTable.getPhysicalTable().getPhysicalModel();

			if (sqlPhysicalModel.getProperty("WEBSERVICE") != null) {
				webService = true;
			} else {
				dsMap.put(sqlPhysicalModel.getDatasource().getId(), sqlPhysicalModel.getDatasource());
			}
		}

		if (dsMap.size() > 1 || webService) {
			dialectType = "TEIID";
			queryModel.setLimit(-1);
			try {
				orbitTeiidEmbeddedServer.deployLogicalModel(queryModel.getLogicalModel(), reDeploy);
				logger.debug("Logical model deployed successfully.");
			} catch (Exception e) {
				// A deploy failure is rethrown naming the model's default-locale name; unlike the
				// main path, no undeploy is attempted.
				throw new RuntimeException("Error when deploying logical model=>" + logicalModel.getDefaultLocaleName()
						+ "Error=>" + e.toString());
			}
		} else {
			SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();
			dialectType = sqlDataSource.getDialectType();
		}

		// Generated as prepared-statement SQL with the base model's own query generator.
		MappedQuery query = getQuery(queryModel, null, parameters, model.getQueryGenerator(), dialectType);

		return query;
	}

	private void postProcessTriggers(Connection conn, Query queryModel, Map<String, Object> parameters,
			OrbitQueryResult result, LogicalModel logicalModel, Category businessObject) {

	}

	private void preProcessTriggers(Connection conn, Query queryModel, Map<String, Object> parameters,
			LogicalModel logicalModel, Category businessObject) {

	}

	/**
	 * Returns the row-level-security initialization block filled in for the logged-in user and the
	 * names of the user's granted authorities, or null when the model has no block or it is blank.
	 */
	private String getLogicalModelOracleSecurityBlock(LogicalModel logicalModel) {
		String plSqlBlock = null;
		RowLevelSecurity rls = logicalModel.getRowLevelSecurity();
		if (rls != null && StringUtils.isNotBlank(rls.getInitilaizationBlock())) {
			UserDetails userDetails = SecurityUtils.getUserDetils();

			List<String> roles = new ArrayList<String>();
			for (GrantedAuthority role : userDetails.getAuthorities()) {
				roles.add(role.getAuthority());
			}
			plSqlBlock = rls.populateInitializationFormula(SecurityUtils.loggedInUser(), roles);
			logger.debug("Replaced initialization block=>{}", plSqlBlock);
		}
		return plSqlBlock;
	}

	/**
	 * Runs a pre-execute block as a callable statement on the given connection, after replacing
	 * parameter references with values in the mapped query's dialect; a blank block does nothing.
	 * SQL errors are logged and rethrown, and the statement is closed whether or not it succeeds.
	 */
	private void executeInitBlock(Connection conn, String plSqlBlock, MappedQuery mappedQuery,
			Map<String, Object> parameters) throws SQLException {
		if (StringUtils.isNotBlank(plSqlBlock)) {
			logger.debug("Pre-Execute block Before replacing parameters=>{}", plSqlBlock);
			plSqlBlock = Util.replaceWithParameterValues(plSqlBlock, parameters,
					mappedQuery.getDatabaseMeta().getDialect());
			logger.debug("Pre-Execute block after replacing parameters=>{}", plSqlBlock);

			CallableStatement cstmt = null;
			try {
				cstmt = conn.prepareCall(plSqlBlock);
				cstmt.execute();
				logger.debug("Init block executed successfully.");
			} catch (SQLException e) {
				logger.error("Error when executing initilaization block", e);
				throw e;
			} finally {
				DbUtils.closeQuietly(cstmt);
			}
		}
	}

	/**
	 * Translates a client query model into a Query: row limit, selections, constraints with
	 * generated filter parameters, constraint groups, parameters and orders. Filter values are
	 * bound on iMetadataQueryExec as constraints are built, and the client model is updated with
	 * the generated parameters and their values, the ORBIT_REPORT_PARAMS display text and, when
	 * needed, the 'advanced' query generator. A non-null baseMappedQuery lets selections and
	 * constraints refer to base report columns and shifts filter numbering.
	 */
	protected Query getQueryModel(ClientQueryModel clientQueryModel, Domain domain, LogicalModel logicalModel,
			IMetadataQueryExec iMetadataQueryExec, MappedQuery baseMappedQuery) throws OrbitMetadataException {

		Query queryModel = new Query(domain, logicalModel);

		if (clientQueryModel.isScheduledRun()) {
			if (clientQueryModel.getScheduleQuerySettings() == null) {
				clientQueryModel.setScheduleQuerySettings(new QuerySettings());
			}
			logger.debug("Scheduler query row limit=>{}", clientQueryModel.getScheduleQuerySettings().getMaxRows());
			// Scheduled runs: the limit is set only when applyRowLimit is on and max rows is not
			// -99; a positive value is used, otherwise the preference limit.
			if (clientQueryModel.isApplyRowLimit()
					&& !Integer.valueOf(-99).equals(clientQueryModel.getScheduleQuerySettings().getMaxRows())) {
				int maxRows = clientQueryModel.getScheduleQuerySettings().getMaxRows() != null
						&& clientQueryModel.getScheduleQuerySettings().getMaxRows() > 0
								? clientQueryModel.getScheduleQuerySettings().getMaxRows()
								: OrbitPreferences.getMaxRowLimit();
				queryModel.setLimit(maxRows);
			}
		} else {
			if (clientQueryModel.isApplyRowLimit()) {
				try {
					// Interactive runs: max rows of 0 or less uses the preference limit; an
					// exception while reading it, e.g. null max rows, leaves the limit unset.
					int maxRows = clientQueryModel.getQuerySettings().getMaxRows() <= 0
							? OrbitPreferences.getMaxRowLimit() : clientQueryModel.getQuerySettings().getMaxRows();
					queryModel.setLimit(maxRows);
				} catch (Exception e1) {
				}
			}
		}

		// Inverts the base query's map so each value points back to its key; the inverted map is
		// attached to every selection, constraint and order built below.
		Map<String, String> columnAliasMap = null;
		if (baseMappedQuery != null) {
			columnAliasMap = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : baseMappedQuery.getMap().entrySet()) {
				columnAliasMap.put(entry.getValue(), entry.getKey());
			}
		}

		// Set by formulas, expressions, constraint groups or alternate sort expressions; it
		// switches the model to the 'advanced' generator at the end.
		boolean useAdvancedGenerator = false;

		if (clientQueryModel.getSelections() != null && !clientQueryModel.getSelections().isEmpty()) {
			for (ClientSelection select : clientQueryModel.getSelections()) {
				AliasedSelection selection = null;

				// A formula selection becomes an expression selection wrapped in its aggregation,
				// e.g. formula [S.A] with SUM gives SUM([S.A]).
				if (StringUtils.isNotBlank(select.getFormula())) {
					String fm = select.getFormula();

					if (StringUtils.isNotBlank(select.getAggregation()) && !"NONE".equals(select.getAggregation())) {
						fm = select.getAggregation() + "(" + fm + ")";
					}

					selection = new AliasedSelection(fm);

					useAdvancedGenerator = true;
				} else {
					// Otherwise the logical column is loaded by id and the aggregation name goes
					// through AggregationType.valueOf, so an unknown name throws.
					AggregationType aggregation = AggregationType.NONE;

					if (StringUtils.isNotBlank(select.getAggregation()) && !"NONE".equals(select.getAggregation())) {
						aggregation = AggregationType.valueOf(select.getAggregation());
					}

					Category category = null;

					if (select.getCategoryId() != null) {
						category = (Category) metaObjectRepository.getOne(select.getCategoryId());
					}

					LogicalColumn column = (LogicalColumn) metaObjectRepository.getOne(select.getLogicalColumnId());

					selection = new AliasedSelection(category, column, aggregation, null);
				}

				selection.setBaseReportColumnsMap(columnAliasMap);
				queryModel.getSelections().add(selection);
			}
		}

		// Starts from any ORBIT_REPORT_PARAMS map already in the extra params, so earlier entries
		// are kept and updated in place.
		HashMap<String, String> reportParameterValuesMap = (clientQueryModel.getExtraParams() != null)
				? (HashMap<String, String>) clientQueryModel.getExtraParams().get("ORBIT_REPORT_PARAMS") : null;

		if (reportParameterValuesMap == null) {
			reportParameterValuesMap = new HashMap<String, String>();
		}

		if (clientQueryModel.getExtraParams() != null && !clientQueryModel.getExtraParams().isEmpty()) {
			// GL segment values are exposed both as the GL:Accounts report parameter and as the
			// GLACCOUNTS extra parameter.
			if (clientQueryModel.getExtraParams().containsKey("ORACLE_GL_SEGMENT_VALUES")) {
				reportParameterValuesMap.put("GL:Accounts",
						(String) clientQueryModel.getExtraParams().get("ORACLE_GL_SEGMENT_VALUES"));
				clientQueryModel.getExtraParams().put("GLACCOUNTS",
						(String) clientQueryModel.getExtraParams().get("ORACLE_GL_SEGMENT_VALUES"));
			}
		}

		// Holds [formula1, formula] per constraint key when a constraint group is present, instead
		// of adding constraints directly.
		HashMap<String, String[]> advancedConstraintMap = new HashMap<String, String[]>();
		if (clientQueryModel.getConstraints() != null && !clientQueryModel.getConstraints().isEmpty()) {

			List<Object> paramsValueList = new ArrayList<Object>();
			// Filter numbering starts at 1000 under a base report and at 1 otherwise, so the
			// generated names differ from the base query's filters, which are numbered from 1.
			int i = (baseMappedQuery != null) ? 1000 : 1;
			int paramCount = 0;
			boolean topOrBottom = false;
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			HashMap<String, Object> parameters = new HashMap<String, Object>();

			for (ClientConstraint condition : clientQueryModel.getConstraints()) {
				if (StringUtils.isBlank(condition.getParameterName())) {
					continue;
				}
				// Each named constraint can be reached as ':name' and '[param:name]', and other
				// constraints may use either form as their value to reuse this one's value.
				paramsMap.put(":" + condition.getParameterName(), condition);
				paramsMap.put("[param:" + condition.getParameterName() + "]", condition);
				// Value-type-3 constraint values by parameter name; these are the parameters
				// passed to evaluateValue below.
				if (condition.getValueType() == 3) {
					parameters.put(condition.getParameterName(),
							condition.getValues() != null ? condition.getValues() : condition.getValue());
				}
			}

			// First pass: fills in constraints that have neither value nor values, from a
			// referenced constraint, a formula or an evaluated value object.
			for (ClientConstraint condition : clientQueryModel.getConstraints()) {
				// The operator is remembered before later rewrites, e.g. '=' turned into BETWEEN
				// for a whole day, and the remembered one drives the prompt text.
				condition.setOriginalOperator(condition.getOperator());
				if (condition.getValue() == null && condition.getValues() == null) {

					if (condition.getValueObject() != null) {
						// A value-object formula naming another constraint copies that one's value
						// and values; any other non-blank formula becomes the value text and needs
						// the advanced generator; no formula means the value object is evaluated
						// with up to 50 rows.
						if (condition.getValueObject().getFormula() != null
								&& paramsMap.containsKey(condition.getValueObject().getFormula())) {
							ClientConstraint constraint = (ClientConstraint) paramsMap
									.get(condition.getValueObject().getFormula());
							condition.setValue(constraint.getValue());
							condition.setValues(constraint.getValues());
						} else if (StringUtils.isNotBlank(condition.getValueObject().getFormula())) {
							condition.setValue(condition.getValueObject().getFormula());
							useAdvancedGenerator = true;
						} else {
							condition.setValue(evaluateValue(condition.getValueObject(), 50, parameters));
						}
					} else {
						// A list of value objects is resolved item by item; a reference takes the
						// other constraint's single value, or its value at the same list position.
						if (CollectionUtils.isNotEmpty(condition.getValueObjects())) {
							List<Object> values = new ArrayList<Object>();
							int ind = 0;
							for (ValueObject vo : condition.getValueObjects()) {
								if (vo != null) {
									Object object = vo.getFormula();
									if (object != null && object instanceof String && paramsMap.containsKey(object)) {
										ClientConstraint constraint = (ClientConstraint) paramsMap.get(object);
										if (constraint.getValue() != null) {
											values.add(constraint.getValue());
										} else if (constraint.getValues() != null) {
											values.add(constraint.getValues().get(ind));
										} else {
											values.add(null);
										}
									} else {
										values.add(evaluateValue(vo, 50, parameters));
									}
								}
								ind++;
							}
							// Null results are dropped; if nothing is left, values become null and
							// the second pass skips the constraint.
							List<Object> vals = new ArrayList<Object>();
							for (Object val : values) {
								if (val != null) {
									vals.add(val);
								}
							}

							if (CollectionUtils.isNotEmpty(vals)) {
								condition.setValues(vals);
							} else {
								condition.setValues(null);
							}

							// A BETWEEN with any unresolved bound loses both, e.g. [x, null] gives
							// null values.
							if (condition.getOperator().indexOf("BETWEEN") != -1) {
								for (Object val : values) {
									if (val == null) {
										condition.setValues(null);
										break;
									}
								}
							}
						}
					}
				}

				// Value type 1: a string value naming another constraint takes that constraint's
				// value and values, and '=' becomes IN and '<>' becomes NOT IN when a list
				// arrives.
				if (condition.getValueType() == 1) {
					if (condition.getValue() != null && condition.getValue() instanceof String
							&& paramsMap.containsKey(condition.getValue())) {
						ClientConstraint constraint = (ClientConstraint) paramsMap.get(condition.getValue());
						condition.setValue(constraint.getValue());
						condition.setValues(constraint.getValues());
						if (condition.getValues() != null) {
							if (condition.getOperator().equals("=")) {
								condition.setOperator("IN");
							} else if (condition.getOperator().equals("<>")) {
								condition.setOperator("NOT IN");
							}
						}
					} else if (condition.getValues() != null) {
						int ind = 0;
						// References inside a values list are replaced position by position; a
						// list left entirely null becomes null.
						for (Object object : condition.getValues()) {
							if (object != null && object instanceof String && paramsMap.containsKey(object)) {
								ClientConstraint constraint = (ClientConstraint) paramsMap.get(object);
								if (constraint.getValue() != null) {
									condition.getValues().set(ind, constraint.getValue());
								} else if (constraint.getValues() != null) {
									condition.getValues().set(ind, constraint.getValues().get(ind));
								} else {
									condition.getValues().set(ind, null);
								}
							}
							ind++;
						}
						boolean allValuesNull = true;
						for (Object object : condition.getValues()) {
							if (object != null) {
								allValuesNull = false;
								break;
							}
						}
						if (allValuesNull) {
							condition.setValues(null);
						}
					}
				}
			}

			// Kept local because SimpleDateFormat is not thread-safe and the service instance is
			// shared.
			DateFormat paramDateFormat = new SimpleDateFormat(paramDateFormatString);
			DateFormat oracleFormat = new SimpleDateFormat(oracleDateFormatString);
			DateFormat evaluateDateFormat = new SimpleDateFormat(newDateFormatString);

			// Second pass: builds one formula per constraint, binds its parameter values and
			// records prompt display text.
			for (ClientConstraint condition : clientQueryModel.getConstraints()) {
				topOrBottom = false;
				paramsValueList = new ArrayList<Object>();

				// Clears any value stored earlier under the constraint's parameter name before it
				// is bound again.
				clientQueryModel.getParameterValues().put(condition.getParameterName(), null);

				// A constraint with no value is skipped unless its operator is IS NULL or IS NOT
				// NULL. A skipped prompt gets a null display value and advances paramCount, which
				// indexes the client parameters by position. Skipping also leaves i unchanged, so
				// the next filter reuses the number.
				if ((condition.getValue() == null)
						&& (condition.getValues() == null || condition.getValues().isEmpty())) {
					if (!"IS NULL".equals(condition.getOperator()) && !"IS NOT NULL".equals(condition.getOperator())) {
						// a prompt without a value is still passed on, with a null value
						if (condition.getValueType() == 3) {
							ClientParameter prompt = clientQueryModel.getParameters().get(paramCount);
							reportParameterValuesMap.put(prompt.getName(), null);
							logger.debug("Passing parameter=>Name{}=>{}, Value:{}", prompt.getName(), null);
							paramCount++;
						}
						continue;
					}
				}

				Constraint constraint = null;

				// Combination defaults to AND; a non-blank combination type must be a
				// CombinationType name.
				CombinationType ctype = CombinationType.AND;

				if (StringUtils.isNotBlank(condition.getCombinationType())) {
					ctype = CombinationType.valueOf(condition.getCombinationType());
				}

				// Reading the aggregation requires the constraint to have a client selection.
				AggregationType aggregation = AggregationType.NONE;

				if (StringUtils.isNotBlank(condition.getClientSelection().getAggregation())
						&& !"NONE".equals(condition.getClientSelection().getAggregation())) {
					aggregation = AggregationType.valueOf(condition.getClientSelection().getAggregation());
				}

				String formula = null;
				String formula1 = null;
				LogicalColumn column = null;

				if (condition.getClientSelection() != null && condition.getClientSelection().getLogicalColumnId() != null) {
					column = (LogicalColumn) metaObjectRepository.getOne(condition.getClientSelection().getLogicalColumnId());
				}

				// Formula source in order of preference: the constraint's expression, then the
				// selection's formula when no logical column was loaded, then a column reference.
				if (StringUtils.isNotBlank(condition.getExpression())) {
					formula = condition.getExpression();
					if (aggregation != AggregationType.NONE) {
						formula = condition.getClientSelection().getAggregation() + "(" + formula + ")";
					}

					useAdvancedGenerator = true;
				} else if (column == null && StringUtils.isNotBlank(condition.getClientSelection().getFormula())) {
					formula = condition.getClientSelection().getFormula();

					if (aggregation != AggregationType.NONE) {
						formula = condition.getClientSelection().getAggregation() + "(" + formula + ")";
					}

					useAdvancedGenerator = true;
				} else { // General Cases

					// Column reference form, e.g. column AMOUNT under SALES with SUM gives
					// [SALES.AMOUNT.SUM]; without a parent, [AMOUNT].
					if (column != null && column.getParent() != null) {
						formula = "[" + column.getParent().getObjectKey() + "." + column.getObjectKey();
					} else if (column != null) {
						formula = "[" + column.getObjectKey();
					}

					if (aggregation != AggregationType.NONE) {
						formula = formula + "." + condition.getClientSelection().getAggregation();
					}

					formula = formula + "]";
				}

				// Generated parameter, e.g. i = 3 gives _____filter_____3 referenced as
				// [param:_____filter_____3]; a value-object formula replaces the reference.
				String paramName = "_____filter_____" + i;
				String paramExpression = "[param:" + paramName + "]";

				if (condition.getValueObject() != null && condition.getValueObject().getFormula() != null) {
					paramExpression = condition.getValueObject().getFormula();
				}
				// formula1 is the companion null test on the parameter; it is cleared once a value
				// is bound and goes with formula into the constraint-group map.
				formula1 = "ISNULL(" + paramExpression + ")";
				String operator = condition.getOperator();
				String paramName1 = null;
				String paramExpression1 = null;
				Date[] betweenDates = null;

				// The type comes from the logical column or the selection's 'datatype' property; a
				// non-null 'altDatatype' property overrides it.
				DataType dtypeBtn = deduceDataType(column, condition);
				// an alternate data type on the selection overrides the deduced one
				Object dTypeBtn = getClientSelectionPropertyValue(condition, "altDatatype");
				if (dTypeBtn != null) {
					dtypeBtn = DataType.valueOf(dTypeBtn != null ? dTypeBtn.toString() : "STRING");
				}

				// Whole-day equality: for a constraint of value type above 2, or whose value
				// object has value type 1, a DATE or DATETIME value at midnight compared with '=',
				// '<>' or an EQUALS operator becomes BETWEEN (or NOT BETWEEN) from midnight to
				// 23:59:59 that day. '>' passes this check but only the equality operators are
				// rewritten.
				if ((condition.getValueType() > 2
						|| (condition.getValueObject() != null && condition.getValueObject().getValueType() == 1))
						&& condition.getValue() != null && ("DATE".equals(dtypeBtn.getName()) || "DATETIME".equals(dtypeBtn.getName()))
						&& (operator.endsWith("EQUALS") || ">".equals(operator) || "=".equals(operator) || "<>".equals(operator))) {
					Date dd = null;
					if (condition.getValue() instanceof Date) {
						dd = (Date) condition.getValue();
					} else {
						try {
							// String values are parsed by shape; an unparsable value leaves dd
							// null and the operator unchanged.
							dd = parseParamDate((String) condition.getValue(), paramDateFormat, evaluateDateFormat);
						} catch (ParseException e1) {
						}
					}

					// an unparsable date is left as given, as the other date branches leave it
					Calendar cal = Calendar.getInstance();
					if (dd != null) {
						cal.setTime(dd);
					}

					if (dd != null && cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
							&& cal.get(Calendar.SECOND) == 0) {
						if (operator.endsWith("EQUALS") || "=".equals(operator) || "<>".equals(operator)) {
							betweenDates = new Date[2];
							betweenDates[0] = cal.getTime();

							cal.set(Calendar.HOUR_OF_DAY, 23);
							cal.set(Calendar.MINUTE, 59);
							cal.set(Calendar.SECOND, 59);
							betweenDates[1] = cal.getTime();

							if (operator.endsWith("EQUALS")) {
								operator = operator.replace("EQUALS", "BETWEEN");
							} else if ("=".equals(operator)) {
								operator = "BETWEEN";
							} else if ("<>".equals(operator)) {
								operator = "NOT BETWEEN";
							}
						}
					}
				}

				switch (operator) {
				case "IN":
				case "NOT IN":
				case "LIKE":
				case "NOT LIKE":
				case "CONTAINS":
				case "CONTAINSIGNORECASE":
				case "NOT CONTAINS":
				case "BEGINSWITH":
				case "BEGINSWITHIGNORECASE":
				case "NOT BEGINSWITH":
				case "ENDSWITH":
				case "NOT ENDSWITH":
				case "EQUALS":
				case "NOT EQUALS":
					String oper = operator;
					// Case-insensitive matching is the default; pattern operators gain an
					// IGNORECASE suffix, e.g. NOT CONTAINS becomes NOT CONTAINSIGNORECASE.
					boolean ignoreCase = condition.getIgnoreCase() != null ? condition.getIgnoreCase() : true;
					if (ignoreCase && (oper.endsWith("LIKE") || oper.endsWith("CONTAINS")
							|| oper.endsWith("BEGINSWITH") || oper.endsWith("ENDSWITH"))) {
						oper = oper + "IGNORECASE";
					}
					// Function form with NOT removed, e.g.
					// CONTAINSIGNORECASE([S.NAME];[param:_____filter_____3]); the NOT is added
					// back as a wrapper further down.
					formula = oper.replaceAll("NOT ", "") + "(" + formula + ";" + paramExpression + ")";
					break;
				case "BETWEEN":
				case "NOT BETWEEN":
					// BETWEEN needs two parameters, so i advances once more here, e.g.
					// _____filter_____1 and _____filter_____2, and the next filter gets 3.
					i++;
					paramName1 = "_____filter_____" + (i);
					paramExpression1 = "[param:" + paramName1 + "]";

					boolean ignoreCaseBetween = condition.getIgnoreCase() != null ? condition.getIgnoreCase() : true;

					// Strings compared case-insensitively wrap the column and both bounds in
					// UPPER; formula1 tests whether either bound is null.
					if ("STRING".equals(dtypeBtn.getName()) && ignoreCaseBetween) {
						formula = operator.replaceAll("NOT ", "") + "(UPPER(" + formula + ") ;UPPER("
								+ paramExpression + ");UPPER(" + paramExpression1 + "))";
						formula1 = "OR(ISNULL(UPPER(" + paramExpression + "));ISNULL(UPPER(" + paramExpression1 + ")))";
					} else {
						formula = operator.replaceAll("NOT ", "") + "(" + formula + ";" + paramExpression + ";"
								+ paramExpression1 + ")";
						formula1 = "OR(ISNULL(" + paramExpression + ");ISNULL(" + paramExpression1 + "))";
					}
					break;
				case "IS NULL":
				case "IS NOT NULL":
					// IS NULL gives ISNULL(formula) and IS NOT NULL gives ISNOTNULL(formula); no
					// parameter is needed, so formula1 is null.
					formula = operator.replaceAll(" ", "") + "(" + formula + ")";
					formula1 = null;
					break;
				case "TOP":
				case "BOTTOM":

					// A TOP/BOTTOM prompt whose parameter has noFilter set is skipped entirely,
					// without advancing paramCount or i.
					if (condition.getValueType() == 3) {
						boolean noFilter = false;
						for (int k = 0; k < clientQueryModel.getParameters().size(); k++) {
							if (clientQueryModel.getParameters().get(k).getName() != null
									&& clientQueryModel.getParameters().get(k).getName()
											.equals(condition.getParameterName())) {
								ClientParameter prompt1 = clientQueryModel.getParameters().get(k);
								if (prompt1.getNoFilter()) {
									noFilter = true;
									break;
								}
							}
						}

						if (noFilter) {
							continue;
						}
					}

					topOrBottom = true;
					formula1 = null;
					// The query limit becomes the value, 10 when blank; e.g. TOP 5 on SALES.AMOUNT
					// limits to 5 rows, excludes null amounts and sorts DESC first, while BOTTOM
					// sorts ASC. A non-numeric value throws NumberFormatException.
					int value = 10;
					if (condition.getValue() != null && StringUtils.isNotBlank(condition.getValue().toString())) {
						value = Integer.parseInt(condition.getValue().toString());
					}
					queryModel.setLimit(value);
					ClientOrder order = new ClientOrder();
					order.setClientSelection(condition.getClientSelection());

					Constraint topOrBottomConstraint = new Constraint(CombinationType.AND, "ISNOTNULL(" + formula + ")");
					topOrBottomConstraint.setBaseReportColumnsMap(columnAliasMap);
					queryModel.getConstraints().add(topOrBottomConstraint);

					order.setType("TOP".equals(operator) ? "DESC" : "ASC");
					// Inserted at the front so it outranks the user's orders; no filter parameter
					// is created for top/bottom.
					clientQueryModel.getOrders().add(0, order);
					break;
				default:
					DataType dtype = deduceDataType(column, condition); // String
																		// or
																		// Number
																		// or
																		// Date

					boolean ignoreCase1 = condition.getIgnoreCase() != null ? condition.getIgnoreCase() : true;

					// Comparisons: case-insensitive strings with one of the six comparison
					// operators compare UPPER forms; non-string or case-sensitive conditions
					// become 'formula op param'.
					if (ignoreCase1 && "STRING".equals(dtype.getName())) {
						if ("=".equals(operator) || "<>".equals(operator) || ">".equals(operator)
								|| "<".equals(operator) || ">=".equals(operator) || "<=".equals(operator)) {
							formula = "UPPER(" + formula + ") " + operator + " UPPER(" + paramExpression + ")";
						}
					} else {
						formula = formula + " " + operator + " " + paramExpression;
					}

					break;
				}

				// Negated operators wrap the whole formula, e.g.
				// NOT(IN([S.R];[param:_____filter_____2])).
				if (operator.startsWith("NOT")) {
					formula = "NOT(" + formula + ")";
				}

				// Parameters are registered and bound only when an executor is given and the
				// constraint is not top/bottom.
				if (iMetadataQueryExec != null && !topOrBottom) {

					DataType dtype = deduceDataType(column, condition); // String
																		// or
																		// Number
																		// or
																		// Date
					Parameter filterParam = new Parameter(paramName, dtype, null);
					// Registered on both the Query and the client model; the client copy is added
					// to the Query's parameters again at the end with its stored value.
					queryModel.getParameters().add(filterParam);

					ClientParameter clientParam = new ClientParameter(paramName, dtype, null);
					if (clientQueryModel.getParameters() == null) {
						clientQueryModel.setParameters(new ArrayList<ClientParameter>());
					}
					clientQueryModel.getParameters().add(clientParam);

					// The second BETWEEN bound starts out null and the prompt's own value is
					// cleared.
					if (operator.endsWith("BETWEEN")) {
						Parameter filterParam1 = new Parameter(paramName1, dtype, null);
						queryModel.getParameters().add(filterParam1);

						ClientParameter clientParam1 = new ClientParameter(paramName1, dtype, null);
						clientQueryModel.getParameters().add(clientParam1);

						iMetadataQueryExec.setParameter(filterParam1, null);

						clientQueryModel.getParameterValues().put(paramName1, null);

						clientQueryModel.getParameterValues().put(condition.getParameterName(), null);
					}

					// Values are present, or a whole-day expansion happened: the null test is
					// dropped and binding depends on the operator.
					if ((condition.getValues() != null && !condition.getValues().isEmpty()) || betweenDates != null) {
						formula1 = null;
						if (operator.endsWith("BETWEEN")) {
							Parameter filterParam1 = new Parameter(paramName1, dtype, null);
							queryModel.getParameters().add(filterParam1);

							ClientParameter clientParam1 = new ClientParameter(paramName1, dtype, null);
							clientQueryModel.getParameters().add(clientParam1);

							// BETWEEN bounds: string dates are parsed by shape and converted to
							// Timestamps; an upper bound at midnight moves to 23:59:59, so a range
							// ending on a plain date covers that whole day. Both bounds go into
							// the prompt text in day-month-name-year form.
							Object[] vals = betweenDates != null ? betweenDates : condition.getValues().toArray();
							if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
								try {
									Date dd;
									if (vals[0] instanceof Date) {
										dd = (Date) vals[0];
									} else {
										String val = (String) vals[0];
										if (val.contains("T")) {
											dd = paramDateFormat.parse((String) vals[0]);
										} else {
											dd = evaluateDateFormat.parse((String) vals[0]);
										}
									}
									vals[0] = new Timestamp(dd.getTime());
									paramsValueList.add(oracleFormat.format(dd));

									Date dd1;
									if (vals[1] instanceof Date) {
										dd1 = (Date) vals[1];
									} else {
										String val1 = (String) vals[1];
										if (val1.contains("T")) {
											dd1 = paramDateFormat.parse((String) vals[1]);
										} else {
											dd1 = evaluateDateFormat.parse((String) vals[1]);
										}
									}
									Calendar cal = Calendar.getInstance();
									cal.setTime(dd1);
									if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
											&& cal.get(Calendar.SECOND) == 0) {
										cal.set(Calendar.HOUR_OF_DAY, 23);
										cal.set(Calendar.MINUTE, 59);
										cal.set(Calendar.SECOND, 59);
										dd1 = cal.getTime();
									}

									vals[1] = new Timestamp(dd1.getTime());
									paramsValueList.add(oracleFormat.format(dd1));

								} catch (ParseException e1) {
									logger.error("Error when parsing date parameter", e1);
								}
							}

							// A parse failure is logged and the bounds are bound as they were.
							iMetadataQueryExec.setParameter(filterParam, vals[0]);
							iMetadataQueryExec.setParameter(filterParam1, vals[1]);

							clientQueryModel.getParameterValues().put(paramName, vals[0]);
							clientQueryModel.getParameterValues().put(paramName1, vals[1]);

							// After a whole-day expansion the prompt keeps its single date as a
							// Timestamp; otherwise it keeps the bound pair.
							if (betweenDates != null) {
								Date ddVal = null;
								try {
									if (condition.getValue() instanceof Date) {
										ddVal = (Date) condition.getValue();
									} else {
										ddVal = parseParamDate((String) condition.getValue(), paramDateFormat, evaluateDateFormat);
									}
									ddVal = new Timestamp(ddVal.getTime());
								} catch (ParseException e1) {
								}
								clientQueryModel.getParameterValues().put(condition.getParameterName(), ddVal);
							} else {
								clientQueryModel.getParameterValues().put(condition.getParameterName(), vals);
							}
						} else if (CollectionUtils.isNotEmpty(condition.getValues())) {
							// Date lists: each item is parsed and bound as a Timestamp; items that
							// fail to parse are left out.
							if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
								List<Timestamp> cDates = new ArrayList<Timestamp>();
								for (Object object : condition.getValues()) {
									try {
										Date dd;
										if (object instanceof Date) {
											dd = (Date) object;

										} else {
											dd = parseParamDate((String) object, paramDateFormat, evaluateDateFormat);
										}
										cDates.add(new Timestamp(dd.getTime()));
										paramsValueList.add(oracleFormat.format(dd));
									} catch (ParseException e1) {
									}
								}

								// Oracle, for one, limits an IN list to 1000 expressions, so
								// longer lists are split with ListUtils.partition. E.g. 2500 dates
								// give chunks of 1000, 1000 and 500: the first is bound to the
								// filter parameter, the others to _____wfilter_____1 and
								// _____wfilter_____2, each with a copy of the formula pointing at
								// its own parameter.
								if (operator.endsWith("IN") && cDates.size() > 1000) {
									List<List<Timestamp>> subLists = ListUtils.partition(cDates, 1000);
									StringBuilder inFormula = new StringBuilder();
									for (int wi = 0; wi < subLists.size(); wi++) {
										if (wi > 0) {
											String inParam = "_____wfilter_____" + wi;
											String inParamExpr = "[param:" + inParam + "]";
											String f1 = formula.replace(paramExpression, inParamExpr);
											inFormula.append(";");
											inFormula.append(f1);

											Parameter wFilterParam = new Parameter(inParam, dtype, null);
											queryModel.getParameters().add(wFilterParam);

											ClientParameter wClientParam = new ClientParameter(inParam, dtype, null);
											clientQueryModel.getParameters().add(wClientParam);

											iMetadataQueryExec.setParameter(wFilterParam, subLists.get(wi).toArray());
											clientQueryModel.getParameterValues().put(inParam, subLists.get(wi).toArray());
										} else {
											iMetadataQueryExec.setParameter(filterParam, subLists.get(wi).toArray());
											clientQueryModel.getParameterValues().put(paramName, subLists.get(wi).toArray());
										}
									}
									// The copies are joined with OR, or with AND for negated
									// operators, e.g. NOT IN gives AND(NOT(IN(..a));NOT(IN(..b))).
									formula = (operator.indexOf("NOT") >= 0 ? "AND" : "OR") + "(" + formula
											+ inFormula.toString() + " )";
								} else {
									iMetadataQueryExec.setParameter(filterParam, cDates.toArray());
									clientQueryModel.getParameterValues().put(paramName, cDates.toArray());
								}
								clientQueryModel.getParameterValues().put(condition.getParameterName(), cDates.toArray());
							} else {
								// Same chunking for non-date lists.
								if (operator.endsWith("IN") && condition.getValues().size() > 1000) {
									List<List<Object>> subLists = ListUtils.partition(new ArrayList<Object>(condition.getValues()), 1000);
									StringBuilder inFormula = new StringBuilder();
									for (int wi = 0; wi < subLists.size(); wi++) {
										if (wi > 0) {
											String inParam = "_____wfilter_____" + wi;
											String inParamExpr = "[param:" + inParam + "]";
											String f1 = formula.replace(paramExpression, inParamExpr);
											inFormula.append(";");
											inFormula.append(f1);

											Parameter wFilterParam = new Parameter(inParam, dtype, null);
											queryModel.getParameters().add(wFilterParam);

											ClientParameter wClientParam = new ClientParameter(inParam, dtype, null);
											clientQueryModel.getParameters().add(wClientParam);

											iMetadataQueryExec.setParameter(wFilterParam, subLists.get(wi).toArray());
											clientQueryModel.getParameterValues().put(inParam, subLists.get(wi).toArray());
										} else {
											iMetadataQueryExec.setParameter(filterParam, subLists.get(wi).toArray());
											clientQueryModel.getParameterValues().put(paramName, subLists.get(wi).toArray());
										}
									}
									formula = (operator.indexOf("NOT") >= 0 ? "AND" : "OR") + "(" + formula
											+ inFormula.toString() + " )";
								} else {
									iMetadataQueryExec.setParameter(filterParam, condition.getValues().toArray());
									clientQueryModel.getParameterValues().put(paramName, condition.getValues().toArray());
								}

								// The prompt keeps the full list, and its display text gets each
								// value's toString.
								clientQueryModel.getParameterValues().put(condition.getParameterName(), condition.getValues().toArray());

								if (CollectionUtils.isNotEmpty(condition.getValues())) {
									for (Object object : condition.getValues()) {
										paramsValueList.add(object != null ? object.toString() : null);
									}
								}
							}
						} else {
							iMetadataQueryExec.setParameter(filterParam, condition.getValues());
						}
					} else if (condition.getValue() != null) {
						// Single value: the null test is dropped; a date is parsed, stored back on
						// the condition as a Timestamp and shown in day-month-name-year form;
						// other values are shown with toString.
						formula1 = null;
						if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
							try {
								Date dd;
								if (condition.getValue() instanceof Date) {
									dd = (Date) condition.getValue();
								} else {
									dd = parseParamDate((String) condition.getValue(), paramDateFormat, evaluateDateFormat);
								}
								condition.setValue(new Timestamp(dd.getTime()));
								paramsValueList.add(oracleFormat.format(dd));
							} catch (ParseException e1) {
							}
						} else {
							paramsValueList.add(condition.getValue() != null ? condition.getValue().toString() : null);
						}

						// Bound under the generated name and recorded under both that name and the
						// prompt's name.
						iMetadataQueryExec.setParameter(filterParam, condition.getValue());
						clientQueryModel.getParameterValues().put(paramName, condition.getValue());
						clientQueryModel.getParameterValues().put(condition.getParameterName(), condition.getValue());
					} else {
						// a prompt without a value is still passed on, with a null value
						if (condition.getValueType() == 3) {
							// No value (IS NULL or IS NOT NULL): a prompt's display value is
							// nulled; paramCount advances in the prompt block below.
							ClientParameter prompt = clientQueryModel.getParameters().get(paramCount);
							reportParameterValuesMap.put(prompt.getName(), null);
							logger.debug("Passing parameter=>Name{}=>{}", prompt.getName(), null);
						}

						iMetadataQueryExec.setParameter(filterParam, condition.getValue());
					}
				}

				// collect the prompt values as "##"-separated text
				boolean buildCondition = true;
				// Prompt text: the prompt is found by parameter name and its non-blank values are
				// joined with '##', e.g. [EU, US, APAC] gives EU##US##APAC. For a date prompt
				// whose remembered operator was '=' or an EQUALS form, only the first value is
				// kept, so an expanded day shows once.
				if (condition.getValueType() == 3) {
					ClientParameter prompt = null;
					for (int k = 0; k < clientQueryModel.getParameters().size(); k++) {
						if (clientQueryModel.getParameters().get(k).getName() != null && clientQueryModel.getParameters().get(k).getName()
								.equals(condition.getParameterName())) {
							prompt = clientQueryModel.getParameters().get(k);
							break;
						}
					}

					// ORACLE_ERP_RESP gets no display text here.
					if (prompt != null && !"ORACLE_ERP_RESP".equals(prompt.getName())) {

						String s = "";
						if (paramsValueList != null) {
							DataType dtype = deduceDataType(column, condition); // String
																				// or
																				// Number
																				// or
																				// Date
							int k = 0;
							for (Object object : paramsValueList) {
								String val = (String) object;
								if (StringUtils.isNotBlank(val)) {
									if (k > 0) {
										if (condition.getOriginalOperator() != null
												&& (condition.getOriginalOperator().endsWith("EQUALS")
														|| "=".equals(condition.getOriginalOperator()))
												&& ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName()))) {
											break;
										}
										s += "##";
									}
									s += val;
									k++;
								}
							}
						}

						reportParameterValuesMap.put(prompt.getName(), s);
						// A prompt with noFilter still gets display text but adds no constraint.
						buildCondition = !prompt.getNoFilter();
						logger.debug("Passing parameter({}:{})", prompt.getName(), s);
					}
					// Every value-type-3 constraint reaching this point advances paramCount,
					// keeping the positional lookups above in step with the prompts.
					paramCount++;
				}

				// With a constraint group, formulas are collected by constraint key for the group
				// to combine; otherwise a plain constraint is added with its combination type.
				if (clientQueryModel.getConstraintGroup() != null && !topOrBottom && buildCondition) {
					logger.debug("formula1=>{}, formula=>{}", formula1, formula);
					String[] formulas = new String[2];
					formulas[0] = formula1;
					formulas[1] = formula;
					advancedConstraintMap.put(condition.getConstraintKey(), formulas);
				} else {
					if (StringUtils.isNotBlank(formula) && !topOrBottom && buildCondition) {
						constraint = new Constraint(ctype, formula);
						constraint.setBaseReportColumnsMap(columnAliasMap);
						queryModel.getConstraints().add(constraint);
					}
				}
				// Advances the filter number for the next constraint.
				i++;
			}
		}

		// The group builds one filter condition and one summary condition from the collected
		// formulas; each non-blank result is added as an AND constraint.
		if (clientQueryModel.getConstraintGroup() != null && advancedConstraintMap.size() > 0) {
			String advConditions = clientQueryModel.getConstraintGroup().buildFilterConditions(advancedConstraintMap);

			if (StringUtils.isNotBlank(advConditions)) {
				logger.debug("Generated condition formula=>{}", advConditions);
				Constraint constraint = new Constraint(CombinationType.AND, advConditions);
				constraint.setBaseReportColumnsMap(columnAliasMap);
				queryModel.getConstraints().add(constraint);
			}

			String summaryConditions = clientQueryModel.getConstraintGroup().buildSummaryConditions(advancedConstraintMap);

			if (StringUtils.isNotBlank(summaryConditions)) {
				logger.debug("Generated advanced summary condition formula=>{}", summaryConditions);
				Constraint summaryConstraint = new Constraint(CombinationType.AND, summaryConditions);
				summaryConstraint.setBaseReportColumnsMap(columnAliasMap);
				queryModel.getConstraints().add(summaryConstraint);
			}
			useAdvancedGenerator = true;
		}

		if (clientQueryModel.getExtraParams() == null) {
			clientQueryModel.setExtraParams(new HashMap<String, Object>());
		}

		// Stores the display map where executors and getParametersInOracleFormat read it.
		clientQueryModel.getExtraParams().put("ORBIT_REPORT_PARAMS", reportParameterValuesMap);

		// Every client parameter, including those generated above, becomes a Query parameter
		// carrying its current value.
		if (CollectionUtils.isNotEmpty(clientQueryModel.getParameters())) {
			for (ClientParameter parameter : clientQueryModel.getParameters()) {
				Parameter param = new Parameter(parameter.getName(), parameter.getType(),
						clientQueryModel.getParameterValues().get(parameter.getName()));
				queryModel.getParameters().add(param);
			}
		}

		if (CollectionUtils.isNotEmpty(clientQueryModel.getOrders())) {

			// Orders whose selection has an 'scord' child property come first, ascending by it;
			// those without keep their relative order after them. E.g. scord 2, none, 1 gives 1,
			// 2, none. A failure while sorting, such as a selection without child properties, is
			// logged and ordering continues with the list as it stands.
			if (clientQueryModel.getOrders().size() > 1) {
				try {
					clientQueryModel.getOrders().sort(new Comparator<ClientOrder>() {
						@Override
						public int compare(ClientOrder ord1, ClientOrder ord2) {
							if (ord1.getClientSelection().getChildProperties().get("scord") == null
									&& ord2.getClientSelection().getChildProperties().get("scord") == null) {
								return 0;
							} else if (ord1.getClientSelection().getChildProperties().get("scord") != null
									&& ord2.getClientSelection().getChildProperties().get("scord") == null) {
								return -1;
							} else if (ord1.getClientSelection().getChildProperties().get("scord") == null
									&& ord2.getClientSelection().getChildProperties().get("scord") != null) {
								return 1;
							} else {
								return ((Integer) ord1.getClientSelection().getChildProperties().get("scord"))
										- ((Integer) ord2.getClientSelection().getChildProperties().get("scord"));
							}
						}
					});
					logger.debug("Apply column sort order is done");
				} catch (Exception ee) {
					logger.debug("Error when sorting column orders" + ee.toString());
				}
			}

			for (ClientOrder clientOrder : clientQueryModel.getOrders()) {
				ClientSelection select = clientOrder.getClientSelection();
				LogicalColumn column = null;

				if (select.getLogicalColumnId() != null) {
					column = (LogicalColumn) metaObjectRepository.getOne(select.getLogicalColumnId());
				}

				AliasedSelection selection = null;
				// an alternate sort expression on the column takes precedence
				if (column != null && StringUtils.isNotBlank((String) column.getProperty("alt_sort_order"))) {
					logger.debug("Sort order expression=>{}", (String) column.getProperty("alt_sort_order"));
					selection = new AliasedSelection(
							(String) column.getProperty("alt_sort_order"));
					// Expression sorts need the advanced generator.
					useAdvancedGenerator = true;
				} else {
					// Otherwise a formula selection sorts by its formula, and a column selection
					// by the column with its aggregation.
					if (StringUtils.isNotBlank(select.getFormula())) {
						selection = new AliasedSelection(select.getFormula());
					} else {
						AggregationType aggregation = AggregationType.NONE;

						if (StringUtils.isNotBlank(select.getAggregation()) && !"NONE".equals(select.getAggregation())) {
							aggregation = AggregationType.valueOf(select.getAggregation());
						}

						Category category = null;
						if (select.getCategoryId() != null) {
							category = (Category) metaObjectRepository.getOne(select.getCategoryId());
						}
						selection = new AliasedSelection(category, column, aggregation, null);
					}
				}

				selection.setBaseReportColumnsMap(columnAliasMap);

				// The order type must be an Order.Type name; blank means ASC.
				Order.Type orderType = Order.Type.ASC;
				if (StringUtils.isNotBlank(clientOrder.getType())) {
					orderType = Order.Type.valueOf(clientOrder.getType());
				}

				Order.OrderNulls orderNulls = Order.OrderNulls.DEFAULT;

				// Null placement from 'nsp' is read only when distinct is disabled; the
				// selection's value wins over the column's, and an unknown value means DEFAULT.
				if (clientQueryModel.getQuerySettings().isDisableDistinct()) {
					if (select.getChildProperties() != null && select.getChildProperties().containsKey("nsp")
							&& select.getChildProperties().get("nsp") != null) {
						orderNulls = getOrderNulls(select.getChildProperties().get("nsp"));
					} else if (column != null && column.getProperties().containsKey("nsp")
							&& column.getProperties().get("nsp") != null) {
						orderNulls = getOrderNulls(column.getProperties().get("nsp"));
					}
				}

				Order order = new Order(selection, orderType, orderNulls);
				queryModel.getOrders().add(order);

			}
		}

		queryModel.setDisableDistinct(clientQueryModel.getQuerySettings().isDisableDistinct());
		// The model keeps its existing generator unless something above needed the advanced one.
		if (useAdvancedGenerator) {
			clientQueryModel.setQueryGenerator("advanced");
		}

		return queryModel;
	}

	/**
	 * Converts an 'nsp' value to Order.OrderNulls by name; a non-string or unknown value gives
	 * DEFAULT.
	 */
	private Order.OrderNulls getOrderNulls(Object orderNullsProperty) {
		Order.OrderNulls orderNulls = Order.OrderNulls.DEFAULT;
		try {
			orderNulls = Order.OrderNulls.valueOf((String) orderNullsProperty);
		} catch (Exception e) {
			logger.debug("Eaten: cannot identify NullOrder property, defaulting to DEFAULT ({})", e.toString());
		}
		return orderNulls;
	}

	public String getQueryLog() {
		return null;
	}

	/**
	 * Generates prepared-statement SQL.
	 */
	private MappedQuery getQuery(Query queryObject, HashMap<String, Object> inputs, Map<String, Object> parameters,
			String queryGenerator, String dialect) throws OrbitMetadataException {
		return getQuery(queryObject, inputs, parameters, queryGenerator, dialect, true);
	}

	/**
	 * Generates SQL for a Query. A blank dialect is taken from the first logical table's
	 * datasource, or from the tenant's staging datasource when there is no table or datasource.
	 * The generator is looked up by name, 'basic' when none is given. Any failure, a null dialect
	 * included, is wrapped in OrbitMetadataException.
	 */
	private MappedQuery getQuery(Query queryObject, HashMap<String, Object> inputs, Map<String, Object> parameters,
			String queryGenerator, String dialect, boolean prepareStatement) throws OrbitMetadataException {
		MappedQuery mappedQuery = null;
		try {
			String dialectType = dialect;
			if (StringUtils.isBlank(dialectType)) {
				SqlPhysicalModel sqlModel = null;

				List<LogicalTable> logicalTables = queryObject.getLogicalModel().getLogicalTables();
				// the first logical table's physical model decides the datasource
				for (LogicalTable logicalTable : logicalTables) {
					sqlModel = (SqlPhysicalModel) logicalTable.getPhysicalTable().getPhysicalModel();
					break;
				}
				SqlDataSource sqldataSource = null;
				if (sqlModel != null) {
					sqldataSource = sqlModel.getDatasource();
				}

				dialectType = sqldataSource != null ? sqldataSource.getDialectType()
						: userDataSourceManager.getDialectType(SecurityUtils.getUserTenant().getStagingDatasourceKey());

			}
			logger.debug("retrieved dialect type is ==> {} ", dialectType);

			if (dialectType == null) {
				throw new RuntimeException("Dialect type can not be null");
			}

			DatabaseMeta databaseMeta = new DatabaseMeta(dialectType);

			logger.debug("Sql query generator=>{}", queryGenerator);
			ISqlQueryGenerator sqlGenerator = sqlQueryGeneratorFactory
					.getSqlQueryGenerator(queryGenerator != null ? queryGenerator : "basic");
			// Generated for the current locale against the dialect's DatabaseMeta, using the
			// parameter values already bound.
			mappedQuery = sqlGenerator.generateSql(queryObject, LocaleHelper.getLocale().toString(),
					new OrbitDomainRepository(), databaseMeta, parameters, prepareStatement);
			return mappedQuery;
		} catch (Exception e) {
			throw new OrbitMetadataException("Error when generating query=>" + e.toString(), e);
		}
	}

	private MappedQuery getMappedQuery(ClientQueryModel clientQueryModel) throws Exception {
		return getMappedQuery(clientQueryModel, true);
	}

	/**
	 * Builds SQL without running it: a business object is required, its parent is the logical
	 * model, and the Query is built with a fresh executor. Building the Query updates the client
	 * model just as getQueryModel does for a run.
	 */
	private MappedQuery getMappedQuery(ClientQueryModel clientQueryModel, boolean prepareStatement) throws Exception {
		logger.debug("domainId and logicalModelId [{},{}]", clientQueryModel.getDomainId(),
				clientQueryModel.getBusinessObjectId());

		Domain domain = null;
		if (clientQueryModel.getDomainId() != null) {
			domain = (Domain) metaObjectRepository.getOne(clientQueryModel.getDomainId());
		}

		Category businessObject = null;
		if (clientQueryModel.getBusinessObjectId() != null) {
			businessObject = (Category) metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
		}
		if (businessObject == null) {
			throw new IllegalStateException("businessObject is null");
		}

		// The logical model always comes from the business object's parent here; logicalModelId is
		// not consulted.
		LogicalModel logicalModel = (LogicalModel) businessObject.getParent();

		IMetadataQueryExec iMetadataQueryExec = null;

		try {
			iMetadataQueryExec = metadataQueryExecFactory.getMetadataQueryExecutor(logicalModel.getQueryExecName());
		} catch (Exception e) {
			throw new QueryExecutorCreationException(e.getLocalizedMessage(), e);
		}

		Query query = getQueryModel(clientQueryModel, domain, logicalModel, iMetadataQueryExec, null);

		Map<String, Object> parameters = clientQueryModel.getParameterValues();

		return getQuery(query, null, parameters, clientQueryModel.getQueryGenerator(), null, prepareStatement);
	}

	/**
	 * SQL for display, generated with prepareStatement false.
	 */
	public String getDisplayQuery(ClientQueryModel clientQueryModel) throws Exception {
		return getMappedQuery(clientQueryModel, false).getDisplayQuery();
	}

	/**
	 * Executable SQL with prepared-statement placeholders.
	 */
	public String getExactQuery(ClientQueryModel clientQueryModel) throws Exception {
		return getExactQuery(clientQueryModel, true);
	}

	public String getExactQuery(ClientQueryModel clientQueryModel, boolean preparedStatement) throws Exception {
		return getMappedQuery(clientQueryModel, preparedStatement).getQuery();
	}

	/**
	 * Evaluates each parameter's default into its evaluated value or values: a single default with
	 * 1 row, or 50 rows for a multiselection-prompt; otherwise each item of the default list with
	 * 1 row.
	 */
	public void populateEvalulatedValues(ClientQueryModel clientQueryModel, Map<String, Object> params) {

		List<ClientParameter> parameters = clientQueryModel.getParameters();

		for (ClientParameter clientParameter : parameters) {

			int rowCount = 1;

			if ("multiselection-prompt".equals(clientParameter.getComponentType())) {
				rowCount = 50;
			}

			if (clientParameter.getDefaultValue() != null) {
				clientParameter.setEvaluatedValue(evaluateValue(clientParameter.getDefaultValue(), rowCount, params));
			} else if (CollectionUtils.isNotEmpty(clientParameter.getDefaultValues())) {
				clientParameter.setEvaluatedValues(evaluateValue(clientParameter.getDefaultValues(), params));
			}
		}
	}

	/**
	 * Evaluates each value object with 1 row; a null or empty list gives an empty list.
	 */
	public List<Object> evaluateValue(List<ValueObject> valueObjects, Map<String, Object> parameters) {
		List<Object> objs = new ArrayList<Object>();
		if (CollectionUtils.isNotEmpty(valueObjects)) {
			for (ValueObject valueObject : valueObjects) {
				objs.add(evaluateValue(valueObject, 1, parameters));
			}
		}

		return objs;
	}

	/**
	 * Resolves a value object: type 1 returns its literal value, type 2 evaluates its formula,
	 * type 3 runs its own query model; other types and a null object give null.
	 */
	public Object evaluateValue(ValueObject valueObject, Integer rowCount, Map<String, Object> parameters) {

		if (valueObject == null) {
			return null;
		}

		Object obj = null;

		if (valueObject.getValueType() == 1) {
			obj = valueObject.getValue();
		} else if (valueObject.getValueType() == 2) {

			// When the formula equals the UI formula it is evaluated as a single SELECT with no
			// table; date results arrive as epoch milliseconds and are formatted in UTC with the
			// parameter pattern. Lookup or metadata errors give null.
			if (valueObject.getFormula().equals(valueObject.getUiFormula())) {
				try {
					obj = getNonTableValue(valueObject.getBusinessObjectId(), valueObject.getFormula(), parameters);

					if (valueObject != null
							&& ("DATE".equals(valueObject.getDataType()) || "DATETIME".equals(valueObject.getDataType()))
							&& obj != null && obj instanceof Long) {
						DateFormat paramDateFormat = new SimpleDateFormat(paramDateFormatString);
						paramDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						obj = paramDateFormat.format(new Date((Long) obj));
					}
				} catch (MetaObjectNotFoundException | OrbitMetadataException e) {
				}
			} else {

				// temporary query model selecting just the formula
				ClientQueryModel queryModel = new ClientQueryModel();
				// Otherwise a throwaway query model selects the formula against the value object's
				// business object.
				queryModel.setBusinessObjectId(valueObject.getBusinessObjectId());
				ClientSelection selection = new ClientSelection();
				selection.setFormula(valueObject.getFormula());
				queryModel.getSelections().add(selection);

				obj = getQueryValue(queryModel, valueObject, rowCount);
			}
		} else if (valueObject.getValueType() == 3) {
			ClientQueryModel queryModel = valueObject.getClientQueryModel();
			obj = getQueryValue(queryModel, valueObject, rowCount);
		}
		return obj;
	}

	/**
	 * Runs queryModel with max rows set to rowCount (1 when null), which changes the model's query
	 * settings. With one row and at most one selection the first cell is returned; otherwise the
	 * whole row array. Dates are expected as Long epoch milliseconds and formatted with the
	 * parameter pattern in the default time zone. Errors are logged and, like an empty result,
	 * give null.
	 */
	private Object getQueryValue(ClientQueryModel queryModel, ValueObject valueObject, Integer rowCount) {
		Object obj = null;
		queryModel.getQuerySettings().setMaxRows(rowCount == null ? 1 : rowCount);
		DateFormat paramDateFormat = null;
		try {
			OrbitQueryResult result = getQueryResult(queryModel, null);
			Object[][] resultObj = result.getRowsByIndex();
			if (resultObj != null && resultObj.length > 0) {

				if (rowCount <= 1 && queryModel.getSelections().size() <= 1) {

					obj = resultObj[0][0];

					if (valueObject != null
							&& ("DATE".equals(valueObject.getDataType()) || "DATETIME".equals(valueObject.getDataType()))
							&& obj != null) {
						if (paramDateFormat == null) {
							paramDateFormat = new SimpleDateFormat(paramDateFormatString);
						}
						obj = paramDateFormat.format(new Date((Long) obj));
					}

				} else {

					for (int i = 0; i < resultObj.length; i++) {

						obj = resultObj[i][0];

						if (valueObject != null
								&& ("DATE".equals(valueObject.getDataType()) || "DATETIME".equals(valueObject.getDataType()))
								&& obj != null) {
							if (paramDateFormat == null) {
								paramDateFormat = new SimpleDateFormat(paramDateFormatString);
							}
							resultObj[i][0] = paramDateFormat.format(new Date((Long) obj));
						}
					}
					// Returns the Object[][] rows; only column 0 was converted.
					obj = resultObj;
				}
			}
		} catch (Exception e) {
			logger.error("Error when generating default value from query model", e);
		}
		return obj;
	}

	/**
	 * Evaluates a formula that needs no table: it is turned into SQL for the business object's
	 * logical model, wrapped in a SELECT, user placeholders are filled in, and the first column of
	 * the first row is returned. DATE and TIMESTAMP values are read in UTC and returned as epoch
	 * milliseconds. A blank formula gives null, execution errors are logged and give null, and
	 * errors building the SQL are rethrown as RuntimeException.
	 */
	public Object getNonTableValue(Long businessObjectId, String reportColumnFormula, Map<String, Object> parameters)
			throws MetaObjectNotFoundException, OrbitMetadataException {

		logger.debug("Input formula=>{}, Business Object Id=>{}", reportColumnFormula, businessObjectId);

		Object value = null;

		if (StringUtils.isNotBlank(reportColumnFormula)) {

			Category businessObject = null;
			if (businessObjectId != null) {
				businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
			}

			if (businessObject == null) {
				throw new MetaObjectNotFoundException("Business object not found with this id=>" + businessObjectId);
			}

			LogicalModel logicalModel = (LogicalModel) businessObject.getParent();
			try {
				SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) logicalModel.getPhysicalModel();

				// Dialect from the datasource of the logical model's physical model.
				DatabaseMeta databaseMeta = new DatabaseMeta(sqlPhysicalModel.getDatasource().getDialectType());
				AliasAwareSqlOpenFormula formula = new AliasAwareSqlOpenFormula(logicalModel, databaseMeta,
						reportColumnFormula, null, "__DEFAULT__", parameters, false);
				formula.setAllowAggregateFunctions(true);
				formula.parseAndValidate();
				String sql = formula.generateSQL(LocaleHelper.getLocale().toString());
				logger.debug("Generated sql from non-table formula=>{}", sql);
				if (StringUtils.isNotBlank(sql)) {
					// E.g. expression 1+1 on a dialect whose dual table is DUAL gives SELECT (1+1)
					// FROM DUAL; with no dual table the FROM part is left out.
					sql = "SELECT (" + sql + ")" + (StringUtils.isNotBlank(databaseMeta.getDialect().getDualTable())
							? " FROM " + databaseMeta.getDialect().getDualTable() : "");
					// Placeholders are replaced with literals because this statement runs
					// directly, without executor parameter binding.
					sql = populateSecurityFunctionValues(sql);
					logger.debug("Final sql from non-table formula=>{}", sql);
					// Connection, statement and result set are closed by try-with-resources.
					try (Connection conn = userDataSourceManager.getPooledConnection(sqlPhysicalModel.getDatasource());
							PreparedStatement pstmt = conn.prepareStatement(sql);
							ResultSet rs = pstmt.executeQuery()) {

						if (rs.next()) {
							ResultSetMetaData rsmd = rs.getMetaData();
							if (rsmd.getColumnType(1) == java.sql.Types.DATE) {
								Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								java.sql.Date value1 = rs.getDate(1, cal);
								value = value1 != null ? value1.getTime() : null;
							} else if (rsmd.getColumnType(1) == java.sql.Types.TIMESTAMP) {
								Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								Timestamp value1 = rs.getTimestamp(1, cal);
								value = value1 != null ? value1.getTime() : null;
							} else {
								value = rs.getObject(1);
							}
						}
					} catch (Exception e) {
						logger.error("Error when executing sql for non-table expression", e);
					}
				}
			} catch (Exception e) {
				logger.error("Error when getNonTableFormula", e);
				throw new RuntimeException(e.toString(), e);
			}

			logger.debug("Returning value=>{}", value);
		}
		return value;
	}

	/**
	 * Inlines user placeholders as SQL literals: login, email and tenant short name are
	 * single-quoted with inner quotes doubled, e.g. ab'c becomes 'ab''c'; the numeric ids are
	 * inserted unquoted.
	 */
	private String populateSecurityFunctionValues(String sql) {

		User loggedInUser = SecurityUtils.loggedInUser();

		if (sql.contains("___PARAM[$$$$ORBIT_USER_NAME$$$$]___")) {
			sql = sql.replace("___PARAM[$$$$ORBIT_USER_NAME$$$$]___",
					"'" + StringUtils.replace(loggedInUser.getLogin(), "'", "''") + "'");
		}

		if (sql.contains("___PARAM[$$$$ORBIT_USER_ID$$$$]___")) {
			sql = sql.replace("___PARAM[$$$$ORBIT_USER_ID$$$$]___", loggedInUser.getId().toString());
		}
		
		if (sql.contains("___PARAM[$$$$ORBIT_AUTH_USER_ID$$$$]___")) {
			sql = sql.replace("___PARAM[$$$$ORBIT_AUTH_USER_ID$$$$]___", loggedInUser.getAuthUserId().toString());
		}

		if (sql.contains("___PARAM[$$$$ORBIT_USER_EMAIL$$$$]___")) {
			sql = sql.replace("___PARAM[$$$$ORBIT_USER_EMAIL$$$$]___",
					"'" + StringUtils.replace(loggedInUser.getEmail(), "'", "''") + "'");
		}

		if (sql.contains("___PARAM[$$$$ORBIT_CURRENT_TENANT$$$$]___")) {
			sql = sql.replace("___PARAM[$$$$ORBIT_CURRENT_TENANT$$$$]___",
					"'" + StringUtils.replace(loggedInUser.getTenant().getShortName(), "'", "''") + "'");
		}
		return sql;
	}

	public String evaluateFormula(Long businessObjectId, String reportColumnFormula)
			throws MetaObjectNotFoundException, OrbitMetadataException {
		return evaluateFormula(businessObjectId, reportColumnFormula, new HashMap<String, Object>());
	}

	/**
	 * Turns a formula written with quoted category and column names into one using object keys,
	 * then checks that it parses against the logical model. Blank input gives null, a missing
	 * business object throws MetaObjectNotFoundException, and a parse failure is rethrown as
	 * RuntimeException.
	 */
	public String evaluateFormula(Long businessObjectId, String reportColumnFormula, Map<String, Object> parameters)
			throws MetaObjectNotFoundException, OrbitMetadataException {

		logger.debug("Input formula=>{}, Business Object Id=>{}", reportColumnFormula, businessObjectId);

		String actualFormula = null;

		if (StringUtils.isNotBlank(reportColumnFormula)) {
			HashMap<String, String> replacements = new HashMap<String, String>();

			Category businessObject = null;
			if (businessObjectId != null) {
				businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
			}

			if (businessObject == null) {
				throw new MetaObjectNotFoundException("Business object not found with this id=>" + businessObjectId);
			}

			List<Category> categories = businessObject.getCategories();

			// The map is filled from the business object's categories and, recursively, their
			// subcategories.
			for (Category category : categories) {
				addCategoryColumnsToMap(category, replacements);
			}

			// Replacement uses the map and a pattern matching bracketed text; the result is what
			// gets validated and returned.
			actualFormula = Util.evaluateFormula(reportColumnFormula, replacements, "\\[(.+?)\\]"); // Get
																									// actual
																									// formula

			LogicalModel logicalModel = (LogicalModel) businessObject.getParent();

			try {
				SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) logicalModel.getPhysicalModel();

				DatabaseMeta databaseMeta = new DatabaseMeta(sqlPhysicalModel.getDatasource().getDialectType());
				// Only parsed and validated here; no SQL is generated or run.
				AliasAwareSqlOpenFormula formula = new AliasAwareSqlOpenFormula(logicalModel, databaseMeta,
						actualFormula, null, "__DEFAULT__", parameters, true);
				formula.setAllowAggregateFunctions(true);
				formula.parseAndValidate();

				logger.debug("Formula {} parsed successfully.", actualFormula);
			} catch (Exception e) {
				logger.error("Error when evaluating formula", e);
				throw new RuntimeException(e.toString(), e);
			}

			logger.debug("Converted to actual formula=>{}", actualFormula);
		}
		return actualFormula;
	}

	/**
	 * Adds one entry per pairing of a non-blank category name in any locale with a non-blank
	 * column name in any locale. E.g. category names Sales and Ventes with column name Amount give
	 * keys "Sales"."Amount" and "Ventes"."Amount", both mapping to [parentKey.columnKey]. A later
	 * entry with the same key replaces an earlier one. Recurses into subcategories and returns the
	 * same map.
	 */
	private HashMap<String, String> addCategoryColumnsToMap(Category category, HashMap<String, String> replacements) {
		List<LogicalColumn> logicalColumns = category.getLogicalColumns();
		for (LogicalColumn logicalColumn : logicalColumns) {
			if(category.getName() != null) {
				Set<String> locales = category.getName().getLocaleStringMap().keySet();
				for (String locale : locales) {
					LocalizedString localString = category.getName();
					String catString = localString.getString(locale);
					if(StringUtils.isNotBlank(catString)) {
						Set<String> colLocales = logicalColumn.getName().getLocaleStringMap().keySet();
						for (String colLocale : colLocales) {
							LocalizedString colLocalString = logicalColumn.getName();
							String colString = colLocalString.getString(colLocale);
							if(StringUtils.isNotBlank(colString)) {
								// The value uses the column's parent object key, not this
								// category's.
								replacements.put("\"" + catString + "\".\"" + colString + "\"", "[" + logicalColumn.getParent()
								.getObjectKey() + "." + logicalColumn.getObjectKey() + "]");
								logger.debug("\"" + catString + "\".\"" + colString + "\"=>[" + logicalColumn.getParent()
								.getObjectKey() + "." + logicalColumn.getObjectKey() + "]");
							}
						}
						
					}
				}
			}
		}

		List<Category> categories = category.getCategories();
		for (Category category1 : categories) {
			addCategoryColumnsToMap(category1, replacements);
		}

		return replacements;
	}
	
	/**
	 * Returns a pooled connection for the datasource, or for the tenant's staging datasource when
	 * none is given; null when there is no staging key or the pool returns none.
	 */
	private Connection getConnection(SqlDataSource sqlDataSource) throws DataSourceConnectionFailedException {
		Connection conn = null;
		
		if (sqlDataSource == null) {
			Tenant tenant = SecurityUtils.getUserTenant();
			String stagingDataSourceKey = tenant.getStagingDatasourceKey();
			logger.debug("importing object to staging datasource with stagingDataSourceKey ==> {} ", stagingDataSourceKey);

			if (stagingDataSourceKey != null) {
				conn = userDataSourceManager.getPooledConnection(stagingDataSourceKey);
			}
		} else {
			conn = userDataSourceManager.getPooledConnection(sqlDataSource);
			if (conn == null) {
				logger.debug("pooled connection is null !!");
			}
		}
		
		return conn;
	}

	/**
	 * Rebuilds the ORBIT_REPORT_PARAMS display map from the constraints without building a query,
	 * and records constraint values in the model's parameter values. Dates are shown in
	 * day-month-name-year form and joined with '##' as in getQueryModel. A map already in the
	 * extra params is updated in place; otherwise a new map is returned.
	 */
	public Map<String, String> getParametersInOracleFormat(ClientQueryModel clientQueryModel) {

		HashMap<String, String> reportParameterValuesMap = (clientQueryModel.getExtraParams() != null)
				? (HashMap<String, String>) clientQueryModel.getExtraParams().get("ORBIT_REPORT_PARAMS") : null;

		if (reportParameterValuesMap == null) {
			reportParameterValuesMap = new HashMap<String, String>();
		}

		DateFormat paramDateFormat = new SimpleDateFormat(paramDateFormatString);
		DateFormat oracleFormat = new SimpleDateFormat(oracleDateFormatString);
		DateFormat evaluateDateFormat = new SimpleDateFormat(newDateFormatString);

		int paramCount = 0;
		for (ClientConstraint condition : clientQueryModel.getConstraints()) {
			condition.setOriginalOperator(condition.getOperator());
			List<Object> paramsValueList = new ArrayList<Object>();

			// Valueless constraints are skipped only when no constraint group is set; a skipped
			// prompt gets a null display value.
			if ((condition.getValue() == null)
					&& (condition.getValues() == null || condition.getValues().isEmpty())) {
				if (!"IS NULL".equals(condition.getOperator()) && !"IS NOT NULL".equals(condition.getOperator())
						&& clientQueryModel.getConstraintGroup() == null) {
					// a prompt without a value is still passed on, with a null value
					if (condition.getValueType() == 3) {
						ClientParameter prompt = clientQueryModel.getParameters().get(paramCount);
						reportParameterValuesMap.put(prompt.getName(), null);
						paramCount++;
					}
					continue;
				}
			}
			LogicalColumn column = null;

			if (condition.getClientSelection() != null && condition.getClientSelection().getLogicalColumnId() != null) {
				column = (LogicalColumn) metaObjectRepository.getOne(condition.getClientSelection().getLogicalColumnId());
			}

			String operator = condition.getOperator();

			Date[] betweenDates = null;

			DataType dtypeBtn = deduceDataType(column, condition);

			// Whole-day handling as in getQueryModel, and in addition '>' on a midnight date moves
			// the value to 23:59:59 that day, so 'after' excludes the whole day.
			if ((condition.getValue() != null)
					&& ("DATE".equals(dtypeBtn.getName()) || "DATETIME".equals(dtypeBtn.getName()))
					&& (operator.endsWith("EQUALS") || ">".equals(operator) || "=".equals(operator)
							|| "<>".equals(operator))) {
				Date dd = null;
				if (condition.getValue() instanceof Date) {
					dd = (Date) condition.getValue();

				} else {
					try {
						dd = parseParamDate((String) condition.getValue(), paramDateFormat, evaluateDateFormat);
					} catch (ParseException e1) {
					}
				}

				// an unparsable date is left as given, as the other date branches leave it
				Calendar cal = Calendar.getInstance();
				if (dd != null) {
					cal.setTime(dd);
				}

				if (dd != null && cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
						&& cal.get(Calendar.SECOND) == 0) {

					if ((operator.endsWith("EQUALS") || "=".equals(operator) || "<>".equals(operator))) {
						betweenDates = new Date[2];
						betweenDates[0] = cal.getTime();

						cal.set(Calendar.HOUR_OF_DAY, 23);
						cal.set(Calendar.MINUTE, 59);
						cal.set(Calendar.SECOND, 59);
						betweenDates[1] = cal.getTime();

						if (operator.endsWith("EQUALS")) {
							operator = operator.replace("EQUALS", "BETWEEN");
						} else if ("=".equals(operator)) {
							operator = "BETWEEN";
						} else if ("<>".equals(operator)) {
							operator = "NOT BETWEEN";
						}
					} else if (">".equals(operator)) {
						cal.set(Calendar.HOUR_OF_DAY, 23);
						cal.set(Calendar.MINUTE, 59);
						cal.set(Calendar.SECOND, 59);
						condition.setValue(cal.getTime());
					}
				}
			}

			DataType dtype = deduceDataType(column, condition);

			if (operator.endsWith("BETWEEN")) {
				clientQueryModel.getParameterValues().put(condition.getParameterName(), null);
			}

			if ((condition.getValues() != null && !condition.getValues().isEmpty()) || betweenDates != null) {
				if (operator.endsWith("BETWEEN")) {

					// String bounds are parsed with the date-time pattern only; on ParseException
					// the remaining conversion stops and the bounds left unconverted stay as they
					// were.
					Object[] vals = betweenDates != null ? betweenDates : condition.getValues().toArray();

					if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
						try {
							Date dd;
							if (vals[0] instanceof Date) {
								dd = (Date) vals[0];
							} else {
								dd = paramDateFormat.parse((String) vals[0]);
							}
							vals[0] = new Timestamp(dd.getTime());
							paramsValueList.add(oracleFormat.format(dd));

							Date dd1;
							if (vals[1] instanceof Date) {
								dd1 = (Date) vals[1];
							} else {
								dd1 = paramDateFormat.parse((String) vals[1]);
							}

							Calendar cal = Calendar.getInstance();
							cal.setTime(dd1);
							if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
									&& cal.get(Calendar.SECOND) == 0) {
								cal.set(Calendar.HOUR_OF_DAY, 23);
								cal.set(Calendar.MINUTE, 59);
								cal.set(Calendar.SECOND, 59);
								dd1 = cal.getTime();
							}

							vals[1] = new Timestamp(dd1.getTime());
							paramsValueList.add(oracleFormat.format(dd1));

						} catch (ParseException e1) {
						}

					}

					clientQueryModel.getParameterValues().put(condition.getParameterName(), vals);

				} else if (CollectionUtils.isNotEmpty(condition.getValues())) {
					if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
						// Date lists become java.sql.Date values; unparsable items are left out.
						List<java.sql.Date> cDates = new ArrayList<java.sql.Date>();
						for (Object object : condition.getValues()) {
							try {
								Date dd;
								if (object instanceof Date) {
									dd = (Date) object;

								} else {
									dd = parseParamDate((String) object, paramDateFormat, evaluateDateFormat);
								}
								java.sql.Date date = new java.sql.Date(dd.getTime());
								cDates.add(new java.sql.Date(dd.getTime()));
								paramsValueList.add(oracleFormat.format(dd));
							} catch (ParseException e1) {
							}
						}

						clientQueryModel.getParameterValues().put(condition.getParameterName(), cDates.toArray());
					} else {
						clientQueryModel.getParameterValues().put(condition.getParameterName(),
								condition.getValues().toArray());

						if (CollectionUtils.isNotEmpty(condition.getValues())) {
							for (Object object : condition.getValues()) {
								paramsValueList.add(object != null ? object.toString() : null);
							}
						}
					}
				}
			} else if (condition.getValue() != null) {
				if ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName())) {
					try {
						Date dd;
						if (condition.getValue() instanceof Date) {
							dd = (Date) condition.getValue();
						} else {
							dd = parseParamDate((String) condition.getValue(), paramDateFormat, evaluateDateFormat);
						}
						// A single date is stored back on the condition as java.sql.Date.
						condition.setValue(new java.sql.Date(dd.getTime()));
						paramsValueList.add(oracleFormat.format(dd));
					} catch (ParseException e1) {
					}
				} else {
					paramsValueList.add(condition.getValue() != null ? condition.getValue().toString() : null);
				}
				clientQueryModel.getParameterValues().put(condition.getParameterName(), condition.getValue());
			} else {
				// a prompt without a value is still passed on, with a null value
				if (condition.getValueType() == 3) {
					ClientParameter prompt = clientQueryModel.getParameters().get(paramCount);
					reportParameterValuesMap.put(prompt.getName(), null);
					logger.debug("Passing parameter=>Name{}=>{}, Value:{}", prompt.getName(), null);
				}
			}

			// collect the prompt values as "##"-separated text
			if (condition.getValueType() == 3) {
				// The prompt is taken by position paramCount, whereas getQueryModel looks it up by
				// name.
				ClientParameter prompt = clientQueryModel.getParameters().get(paramCount);

				if (prompt != null && !"ORACLE_ERP_RESP".equals(prompt.getName())) {

					String s = "";
					if (paramsValueList != null) {
						int k = 0;
						for (Object object : paramsValueList) {
							String val = (String) object;
							if (StringUtils.isNotBlank(val)) {
								if (k > 0) {
									if (condition.getOriginalOperator() != null
											&& (condition.getOriginalOperator().endsWith("EQUALS")
													|| "=".equals(condition.getOriginalOperator()))
											&& ("DATE".equals(dtype.getName()) || "DATETIME".equals(dtype.getName()))) {
										break;
									}
									s += "##";
								}
								s += val;
								k++;
							}
						}
					}

					reportParameterValuesMap.put(prompt.getName(), s);
					logger.debug("Passing parameter({}:{})", prompt.getName(), s);
				}
				paramCount++;
			}

		}
		return reportParameterValuesMap;
	}

	/**
	 * DataType for a constraint: the logical column's type, else the selection's 'datatype'
	 * property by name, else STRING.
	 */
	private DataType deduceDataType(LogicalColumn logicalColumn, ClientConstraint clientConstraint) {

		DataType dataType = DataType.STRING;

		if (logicalColumn != null) {
			dataType = logicalColumn.getDataType();
		} else {
			Object dataTypeObj = getClientSelectionPropertyValue(clientConstraint, "datatype");

			if (dataTypeObj != null) {
				dataType = DataType.valueOf(dataTypeObj.toString());
			}
		}

		return dataType;
	}

	private Object getClientSelectionPropertyValue(ClientConstraint clientConstraint, String propertyKey) {
		// Requires a client selection on the constraint; a null properties map gives null.
		if (clientConstraint.getClientSelection().getProperties() != null) {
			return clientConstraint.getClientSelection().getProperties().get(propertyKey);
		}
		return null;
	}

	/**
	 * A parameter date arrives with its time, e.g. "2024-01-05T10:30:00", or as a plain date, e.g.
	 * "2024-01-05".
	 */
	private static Date parseParamDate(String value, DateFormat paramDateFormat, DateFormat evaluateDateFormat)
			throws ParseException {
		// DateFormat.parse reads from the start of the text and may ignore trailing characters;
		// input matching neither shape throws ParseException.
		return (value.contains("T") ? paramDateFormat : evaluateDateFormat).parse(value);
	}

}
