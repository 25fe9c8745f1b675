/*
 * Builds the YARG band tree for a report: a root band on the ClientQueryModel holds one child band
 * per template named range, and each band carries a query that feeds it data. getNameRangesAsBands
 * and setdefaultbands create the root when absent and pass each range name to getBand, which picks
 * the band's role from the text after the last dot. Data bands get an "orbitqe" query bound to the
 * model; the others get Groovy scripts written as source text that return lists of maps, so every
 * value is escaped for single-quoted Groovy strings. Helpers turn the model's constraints, orders
 * and selection properties into those literals, and the only state touched is the model passed in,
 * which is changed in place.
 */
package com.mivirel.reporting.publisher.service;

import com.haulmont.yarg.structure.BandOrientation;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherQuery;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.export.grapecity.WriteExcel;
import com.mivirel.reporting.web.util.OrbitPreferences;

import groovy.json.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YargPublisherUtils {
	private static final Logger logger = LoggerFactory.getLogger(YargPublisherUtils.class);
	/**
	 * Range names that setdefaultbands turns into bands, in this order; "DATE" is a plain literal
	 * with its own branch in getBand.
	 */
	private static final List<String> OrbitDefaultBandsKeys = Arrays.asList(TemplateVariableType.ReportInfo.getValue(),
			TemplateVariableType.ReportName.getValue(),TemplateVariableType.ReportData.getValue(),
			TemplateVariableType.ParametersHeader.getValue(), TemplateVariableType.ParametersData.getValue(),
			TemplateVariableType.ParameterInfo.getValue(),TemplateVariableType.GeneratedDate.getValue(),"DATE");
	
	/**
	 * Adds a child band under the model's root band for each template range name, creating a root
	 * band named "root" first when the model has none.
	 */
	public static void getNameRangesAsBands(ClientQueryModel clientQueryModel, String templateType,
			List<String> templateNameRanges) {
		try {
			// For any report type other than "pub", each name gets a freshly built band appended,
			// even when a band of that name already exists.
			if (!"pub".equals(clientQueryModel.getReportType())) {
				if(clientQueryModel.getPublisherBand() == null) {
					PublisherBand band = new PublisherBand("root");
					clientQueryModel.setPublisherBand(band);

				}
				for (String templateRanges : templateNameRanges) {
					clientQueryModel.getPublisherBand().addBand(getBand(null, templateRanges, clientQueryModel));
				}
			} else {
				if(clientQueryModel.getPublisherBand() == null) {
					PublisherBand band = new PublisherBand("root");
					clientQueryModel.setPublisherBand(band);

				}
				for (String names : templateNameRanges) {
					// For "pub" reports a band already present anywhere under the root is reused
					// and filled in place, and a new band is appended only when the lookup returns
					// null.
					PublisherBand band = BandExistinNameRange(clientQueryModel, names);
					if (band == null)
						clientQueryModel.getPublisherBand().addBand(getBand(null, names, clientQueryModel));
				}
			}
		}  catch (Exception e) {
			// Any exception is logged and swallowed, so bands added before the failure stay on the
			// model and the caller gets no signal.
			logger.error("Error when creating static bands. {}", e);
		}
		
	}

	/**
	 * Adds the default bands to the model's root band, creating the root first when it is missing.
	 */
	public static void setdefaultbands(ClientQueryModel clientQueryModel) {
		
		if(clientQueryModel.getPublisherBand() == null) {
			PublisherBand band = new PublisherBand("root");
			clientQueryModel.setPublisherBand(band);

		}
		// ReportInfo is always skipped here, because getBand would expand it into the whole
		// default tree from getDefaultPublisherBand; keys are compared ignoring case.
		for (String keys : OrbitDefaultBandsKeys) {
			// A publisher report's own bands hold its data; any other report gets the ReportData band here.
			if(!keys.equalsIgnoreCase(TemplateVariableType.ReportInfo.getValue()) && !(keys.equalsIgnoreCase(TemplateVariableType.ReportData.getValue())
					&& "pub".equals(clientQueryModel.getReportType()))) {
				clientQueryModel.getPublisherBand().addBand(getBand(null, keys, clientQueryModel));
			}
		}
	}

	/**
	 * Returns the band for one range name, building it when newBand is null and adding a single
	 * query only when the band has none, so calling it again on a filled band adds nothing.
	 */
	public static PublisherBand getBand(PublisherBand newBand, String BandName, ClientQueryModel clientQueryModel) {
		// A band named after an ordered template range such as "_4.ReportData" is recognised by
		// its last dot-separated part, as CreateYargTemplate names and finds those ranges.
		String tag = BandName.substring(BandName.lastIndexOf('.') + 1);
		// With no dot in the name, lastIndexOf gives -1, so the whole name becomes the tag.
		if (TemplateVariableType.ReportData.getValue().equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);
			}
			if (newBand != null && newBand.getQueries().size()==0) {
			PublisherQuery query = new PublisherQuery(BandName+"_Query1");
			query.setSql("select");
			// The model itself travels with the "orbitqe" query, and "select" is only placeholder
			// text for it.
			query.setClientQueryModel(clientQueryModel);
			query.setType("orbitqe");
			newBand.addQuery(query);
			}
		}else if (TemplateVariableType.ReportName.getValue().equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);
			}
			if (newBand != null && newBand.getQueries().size()==0) {
			PublisherQuery query = new PublisherQuery(BandName+"_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			// Escaping lets the name sit inside a single-quoted Groovy string: a name of Q1
			// 'Sales' becomes return [['Name':'Q1 \'Sales\'']], and a % becomes \%.
			String repName = StringEscapeUtils.escapeJava(clientQueryModel.getReportName());
			repName = repName.replaceAll("'", "\\\\'");
            repName = repName.replaceAll("\\$","\\$");
			repName = repName.replaceAll("\\%", "\\\\%");
			paramData.add("['Name':'" + repName + "']");
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
			}
		} else if (TemplateVariableType.ParametersData.getValue().equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);				

			}
			if (newBand != null && newBand.getQueries().size()==0) {
				PublisherQuery query = new PublisherQuery(BandName+"_Query1");
				query.setSql("select");
				// Produces a list of two-column rows, one per parameter, such as return
				// [['COL0':'Region','COL1':'North']].
				query.setSql("return " + getParameterData(false,clientQueryModel));
				query.setType("groovy");
				newBand.addQuery(query);
				}
		} else if (TemplateVariableType.ParameterInfo.getValue().equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);

			}
			if (newBand != null && newBand.getQueries().size()==0) {
				PublisherQuery query = new PublisherQuery(BandName+"_Query1");
				query.setSql("select");

				// Individual entries are bare key/value pairs, so the outer brackets make one map
				// keyed by lowercased parameter name, such as return [['region':'North',
				// 'year':'2020']].
				query.setSql("return [" + getParameterData(true,clientQueryModel) + "]");
				query.setType("groovy");
				newBand.addQuery(query);
				}
		} else if(TemplateVariableType.GeneratedDate.getValue().equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);

			}

			if (newBand != null && newBand.getQueries().size()==0) {
			PublisherQuery query = new PublisherQuery(BandName+"_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			// GeneratedDate exposes the date under the key 'Date'; the DATE branch below exposes
			// the same string under 'GeneratedDate'.
			paramData.add("['Date':'"+OrbitPreferences.getDefaultDateString(null)+"']");
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
			}
		}else if("DATE".equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);

			}

			if (newBand != null && newBand.getQueries().size()==0) {
			PublisherQuery query = new PublisherQuery(BandName+"_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			paramData.add("['GeneratedDate':'"+OrbitPreferences.getDefaultDateString(null)+"']");
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
			}
		}else if (TemplateVariableType.ReportInfo.getValue().equals(tag)) {
			// The ReportInfo tag ignores both newBand and BandName and always returns a new band
			// tree named "ReportInfo".
			newBand = getDefaultPublisherBand(null,clientQueryModel);
		} else if("OrbitConfig".equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				// Config and orders bands are vertical; every other band built here is horizontal.
				newBand.setOrientation(BandOrientation.VERTICAL.id);

			}
			// addConfigBands names its query "config_Query1", not after the band.
			if (newBand.getQueries().size()==0)
			newBand = addConfigBands(newBand,clientQueryModel);
		}else if("OrbitOrders".equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.VERTICAL.id);

			}
			if (newBand != null && newBand.getQueries().size()==0) {
			PublisherQuery query = new PublisherQuery(BandName+"_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			// The whole ordering string goes into one row under 'prop', for example
			// [['prop':'Region:asc|Sales:desc']].
			paramData.add("['prop':'"+escapeGroovyLiteral(addColsOrdersBands(clientQueryModel))+"']");
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
			}
		}else if("OrbitProps".equals(tag)) {
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);

			}
			if (newBand != null && newBand.getQueries().size()==0) {
				PublisherQuery query = new PublisherQuery(BandName+"_Query1");
				query.setSql("select");
				// One row per value column, as built by getOrbitConfigData.
				query.setSql("return " + getOrbitConfigData(clientQueryModel));
				query.setType("groovy");
				newBand.addQuery(query);
				}
		}else {
			// Any other tag gets a bare horizontal band with no query.
			if (newBand == null) {
				newBand = new PublisherBand(BandName);
				newBand.setOrientation(BandOrientation.HORIZONTAL.id);

			}
		}

		return newBand;
	}

	  // Builds "name:direction" entries joined by '|' describing the sort order of the columns
	  private static String addColsOrdersBands(ClientQueryModel clientQueryModel) {
	    	// The report type must be non-null, since equals is called on it.
	    	ArrayList<String> orders = new ArrayList<String>();
	    	if(!clientQueryModel.getReportType().equals("oper")) {
			// A LinkedHashMap keeps the selections in model order and puts explicitly ordered
			// columns after the unordered ones.
			Map<String, String> selectionOrderMap = new LinkedHashMap<>();
			List<String> orderSelectionNames = new ArrayList<>();
			for (ClientOrder order : clientQueryModel.getOrders()) {
				orderSelectionNames.add(order.getClientSelection().getName());
			}
			for (ClientSelection selection : clientQueryModel.getSelections()) {
				if (selection.getProperties() != null && selection.getProperties().containsKey("aggregation")) {
					Object aggregation = selection.getProperties().get("aggregation");
					String aggr = null;
					if (aggregation instanceof AggregationType) {
						aggr = ((AggregationType) aggregation).getCode();
					} else {
						aggr = (String) aggregation;
					}
					// An aggregated selection that is also ordered drops every default "asc"
					// entry: with selections A, B, C, an order C DESC and C aggregated as SUM, the
					// result is "C:desc", while without aggregation it is "A:asc|B:asc|C:desc".
					if (!"NONE".equalsIgnoreCase(aggr) && orderSelectionNames.contains(selection.getName())) {
						selectionOrderMap = new LinkedHashMap<>();
						break;
					}
				}
				if (!orderSelectionNames.contains(selection.getName())) {
					selectionOrderMap.put(selection.getName(), "asc");
				}
			} 
			
			for (ClientOrder order : clientQueryModel.getOrders()) {
				// Explicit directions are lowercased here, unlike the pivot branch, which keeps
				// pivot_sort as given.
				selectionOrderMap.put(order.getClientSelection().getName(), order.getType().toLowerCase());
			}
			for (Map.Entry<String,String> entry : selectionOrderMap.entrySet()) {
				StringBuilder format = new StringBuilder();
				format.append(entry.getKey());
				format.append(":");
				format.append(entry.getValue());
				orders.add(format.toString());

			}}
			else {
				// For "oper" reports ordering comes from per-selection pivot properties:
				// selections without properties, on a VAL or VALUE dimension, or sorted NONE are
				// left out.
				for (ClientSelection order : clientQueryModel.getSelections()) {
					String pivotSort="ASC";
					String dimension=null;
					if(order.getProperties() != null) {
						Map<String, Object> wProp = order.getProperties();
						if(wProp != null && wProp.containsKey("pivot_sort") && wProp.get("pivot_sort") != null)
						pivotSort = (String) wProp.get("pivot_sort");
						if(clientQueryModel.getReportType().equals("oper"))
						dimension = (String) wProp.get("pivot_dimension");
						else
						dimension = order.getDimension();
					}
					if(StringUtils.isNotEmpty(dimension) && !"VAL".equals(dimension) && !"VALUE".equals(dimension) && !"NONE".equals(pivotSort)) {
						StringBuilder format = new StringBuilder();
						format.append(order.getName());
						format.append(":");
						format.append(pivotSort);
						orders.add(format.toString());
					}
				}
			}
			// No qualifying entries yields an empty string.
			return String.join("|",orders);
		}
	
	/**
	 * Reads pivot layout and totals positions from the model's widgetProperties map and attaches
	 * them to the band as a Groovy query of five 'config' rows.
	 */
	private static PublisherBand addConfigBands(PublisherBand newBand,ClientQueryModel clientQueryModel) {
		String pivotType="outline";
		String colGrandTotalsPosition = "last";
		String colSubTotalsPosition = "last";
		String rowGrandTotalsPosition = "last";
		String rowSubTotalsPosition = "last";

		if(clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("widgetProperties")){
			Map<String, Object> wProp = (Map<String, Object>) clientQueryModel.getProperties().get("widgetProperties");
			if(wProp.containsKey("pivot_layout"))
			pivotType = (String) wProp.get("pivot_layout");
			// Each position reads a primary key and falls back to an older key, and any value
			// equal to "none" in any case becomes "hide".
			if(wProp.containsKey("colGrandTotalsPosition")) {
			colGrandTotalsPosition = (String) wProp.get("colGrandTotalsPosition");
			if("none".equalsIgnoreCase(colGrandTotalsPosition)) {
				colGrandTotalsPosition="hide";
			}}
			else if(wProp.containsKey("colGrandTotal")) {
				colGrandTotalsPosition = (String) wProp.get("colGrandTotal");
				if("none".equalsIgnoreCase(colGrandTotalsPosition)) {
					colGrandTotalsPosition="hide";
				}
			}
			if(wProp.containsKey("colSubTotalsPosition")) {
			colSubTotalsPosition = (String) wProp.get("colSubTotalsPosition");
			if("none".equalsIgnoreCase(colSubTotalsPosition)) {
				colSubTotalsPosition="hide";
			}
			}else if(wProp.containsKey("colTotal")) {
				colSubTotalsPosition = (String) wProp.get("colTotal");
				if("none".equalsIgnoreCase(colSubTotalsPosition)) {
					colSubTotalsPosition="hide";
				}
				}
			if(wProp.containsKey("rowGrandTotalsPosition")) {
			rowGrandTotalsPosition = (String) wProp.get("rowGrandTotalsPosition");
			if("none".equalsIgnoreCase(rowGrandTotalsPosition)) {
				rowGrandTotalsPosition="hide";
			}
			}else if(wProp.containsKey("rowGrandTotal")) {
				rowGrandTotalsPosition = (String) wProp.get("rowGrandTotal");
				if("none".equalsIgnoreCase(rowGrandTotalsPosition)) {
					rowGrandTotalsPosition="hide";
				}
				}
			if(wProp.containsKey("rowSubTotalsPosition")) {
			rowSubTotalsPosition = (String) wProp.get("rowSubTotalsPosition");
			if("none".equalsIgnoreCase(rowSubTotalsPosition)) {
				rowSubTotalsPosition="hide";
			}
			}else if(wProp.containsKey("rowTotal")) {
				rowSubTotalsPosition = (String) wProp.get("rowTotal");
				if("none".equalsIgnoreCase(rowSubTotalsPosition)) {
					rowSubTotalsPosition="hide";
				}
				}
		}
		// All rows share the key 'config', so they are told apart only by this order: layout, row
		// subtotals, column subtotals, row grand totals, column grand totals; for example
		// widgetProperties {pivot_layout: tabular, colTotal: NONE} gives [['config':'tabular'],
		// ['config':'last'], ['config':'hide'], ['config':'last'], ['config':'last']].
		ArrayList<String> paramData = new ArrayList<String>();
		paramData.add(addConfig("config",escapeGroovyLiteral(pivotType)));
		paramData.add(addConfig("config",escapeGroovyLiteral(rowSubTotalsPosition)));
		paramData.add(addConfig("config",escapeGroovyLiteral(colSubTotalsPosition)));
		paramData.add(addConfig("config",escapeGroovyLiteral(rowGrandTotalsPosition)));
		paramData.add(addConfig("config",escapeGroovyLiteral(colGrandTotalsPosition)));
		PublisherQuery query = new PublisherQuery("config_Query1");
		query.setSql("select");
		query.setSql("return " + paramData.toString());
		query.setType("groovy");
		newBand.addQuery(query);
		return newBand;
}
	
	
	/**
	 * Builds one 'cols' row per value column, describing how it is shown as name, type, alignment,
	 * width, flag and format.
	 */
	private static String  getOrbitConfigData(ClientQueryModel clientQueryModel) {
    	ArrayList<String> paramData = new ArrayList<String>();
		for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
			Map<String, Object> csProp = clientSelection.getProperties();
			if (csProp == null) {
				continue;
			}
			String dimension = (String) csProp.get("pivot_dimension");
			String aligment = (String)csProp.getOrDefault("aln", "right");
			// A % in the number format is escaped again, beyond escapeGroovyLiteral, because the
			// format ends up inside the Groovy script text.
			String colFormat = escapeGroovyLiteral((String)csProp.getOrDefault("fmt", "#,###,###")).replaceAll("%", "\\\\%");
			// A width that is not an Integer is read as a double and rounded, so 20.6 becomes 21.
			int columnWidth = csProp.getOrDefault("cw",18) instanceof Integer ? (Integer)csProp.getOrDefault("cw",18) 
					: (int) Math.round((double)csProp.getOrDefault("cw",18));
			boolean shownegative = (boolean)csProp.getOrDefault("nnbr",false);		
					

			// Properties are read for every selection that has them, but only pivot_dimension
			// "VAL" columns produce a row.
			if (!"VAL".equals(dimension)) {
				continue;
			}
			
					// name|type|alignment|width|flag|format~negative
					StringBuilder format = new StringBuilder();
					format.append(escapeGroovyLiteral(clientSelection.getName()));
					format.append("|");
					format.append("Number");
					format.append("|");
					format.append(escapeGroovyLiteral(aligment.toLowerCase()));
					format.append("|");
					format.append(columnWidth);
					format.append("|");
					format.append("No");
					format.append("|");
					// A format of "0" is written as "#"; for example Revenue, aln Center, cw 20.6,
					// fmt #,##0.00, nnbr true gives Revenue|Number|center|21|No|#,##0.00~y.
					format.append(colFormat.equals("0") ? "#" : colFormat);
					format.append("~"+(shownegative ? "y" :"n"));
					
					paramData.add(addConfig("cols", format.toString()));
								
			
			
		}
		return paramData.toString();
    }

	/**
	 * Wraps one key/value pair in a single-row Groovy map literal; the value is inserted as given,
	 * so callers escape it first.
	 */
	private static String addConfig(String tag,String value) {
		return "['"+tag+"':'" + value + "']";
	}

	/**
	 * Makes a value fit inside a single-quoted Groovy string: escapeJava handles backslashes,
	 * double quotes and control characters, and single quotes become \', so It's becomes It\'s;
	 * null passes through unchanged.
	 */
	private static String escapeGroovyLiteral(String value) {
		if (value == null) {
			return null;
		}
		return StringEscapeUtils.escapeJava(value).replaceAll("'", "\\\\'");
	}
	
	/**
	 * Finds a band of the given name among the root's children or their descendants and fills it
	 * through getBand, returning null when none exists.
	 */
	private static PublisherBand BandExistinNameRange(ClientQueryModel clientQueryModel, String rangeName) {
		if (clientQueryModel.getPublisherBand() != null) {
			for (PublisherBand bands : clientQueryModel.getPublisherBand().getBands()) {
				if (rangeName.equals(bands.getName())) {
					return getBand(bands, bands.getName(), clientQueryModel);
				} else if (bands.getBands().size() > 0) {
					// Nested matches are found depth first, and the first match wins.
					PublisherBand inner = InsideBandsExists(bands, rangeName);
					if (inner != null)
						return getBand(inner, rangeName, clientQueryModel);
				}
			}
		}
		return null;
	}

	/**
	 * Recursive depth-first search that returns the matching band as it is, without adding
	 * queries.
	 */
	private static PublisherBand InsideBandsExists(PublisherBand bands, String rangeName) {
		if (bands != null && bands.getBands().size() > 0) {
			for (PublisherBand iBands : bands.getBands()) {
				if (rangeName.equals(iBands.getName())) {
					return iBands;
				} else if (iBands.getBands().size() > 0) {
					PublisherBand inner = InsideBandsExists(iBands, rangeName);
					if (inner != null)
						return inner;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Turns the model's constraints into parameter entries in one of three forms chosen by the
	 * flags: JSON objects, bare pairs or two-column map rows.
	 */
	public static ArrayList<String> getParameterListData(boolean individualInfo,boolean isExcelDetails, ClientQueryModel clientQueryModel) {
		ArrayList<String> paramData = new ArrayList<String>();
		if (clientQueryModel.getConstraints() != null && clientQueryModel.getConstraints().size() > 0) {
			String userDateFormat=null;
			if(clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey(TemplateVariableType.USER_INFO_SETTINGS.getValue())) {
				Map<String, Object> userSettings = (Map<String, Object>) clientQueryModel.getProperties().get(TemplateVariableType.USER_INFO_SETTINGS.getValue());
				if(userSettings != null && userSettings.containsKey("DATE_FORMAT"))
					userDateFormat = (String) userSettings.get("DATE_FORMAT");
			}
			for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
				
				// Only constraints with value type 3 become entries; all others are skipped.
				if (constraint.getValueType() != 3) {
					continue;
				}
				ClientSelection clientSelection = constraint.getClientSelection();

				// A selection without properties counts as STRING, while one whose properties lack
				// "datatype" gets a null type name.
				Object datatype = (clientSelection.getProperties() != null)
						? clientSelection.getProperties().get("datatype")
						: "STRING";
				String datatypeName = "";
				if (datatype instanceof DataType) {
					DataType dt = (DataType) datatype;
					datatypeName = dt.getName();
				} else {
					datatypeName = (String) datatype;
				}

				// Display values win over raw values when present.
				if (constraint.getDisplay() != null) {
					logger.debug("Report parameters Shows Display Values: =>{}", constraint.getDisplay());
					List<String> listValues = new ArrayList<String>();
					for (Object data : constraint.getDisplay()) {
						listValues.add(ExcelUtils.getParamObjectValue(data,datatypeName,userDateFormat));
					}
					paramData.add(addData(individualInfo,isExcelDetails, clientQueryModel.findParameter(constraint.getParameterName()),
							WriteExcel.getParamValueWithOperators(constraint.getOperator(), listValues, ""),datatypeName));
				} else {
					logger.debug("Report parameters Shows Value or Values: =>{}", constraint.getValue());

					// A constraint with both a single value and a value list adds two entries, and
					// one with neither adds an entry whose value comes from the operator alone.
					if (constraint.getValue() != null)
						paramData.add(addData(individualInfo,isExcelDetails, clientQueryModel.findParameter(constraint.getParameterName()),
								WriteExcel.getParamValueWithOperators(constraint.getOperator(), null,
										ExcelUtils.getParamObjectValue(constraint.getValue(),datatypeName,userDateFormat)),datatypeName));
					if (constraint.getValues() != null) {
						List<String> listValues = new ArrayList<String>();
						for (Object data : constraint.getValues()) {
							listValues.add(ExcelUtils.getParamObjectValue(data,datatypeName,userDateFormat));
						}
						paramData.add(addData(individualInfo,isExcelDetails, clientQueryModel.findParameter(constraint.getParameterName()),
								WriteExcel.getParamValueWithOperators(constraint.getOperator(), listValues, ""),datatypeName));

					}
					if (constraint.getValue() == null && constraint.getValues() == null) {
						paramData.add(addData(individualInfo, isExcelDetails,clientQueryModel.findParameter(constraint.getParameterName()),
								WriteExcel.getParamValueWithOperators(constraint.getOperator(), null, ""),datatypeName));
					}

				}
			}
		} else if(!isExcelDetails){
			// With no constraints a placeholder row or pair is returned in the shape the flags ask
			// for, while Excel details get an empty list.
			if(!individualInfo)
				paramData.add("['INFO':'NO Constraints']");
			else
				paramData.add("'INFO':'NO Constraints'");
		}
		return paramData;
	}
	
	/**
	 * The list's toString gives the bracketed, comma-separated form that the Groovy scripts splice
	 * in directly.
	 */
	private static String getParameterData(boolean individualInfo,ClientQueryModel clientQueryModel) {
		return getParameterListData(individualInfo,false,clientQueryModel).toString();
		
	}

	/**
	 * Formats one parameter name and value for the Groovy script or, for Excel details, as a JSON
	 * object.
	 */
	private static String addData(boolean individualInfo,boolean isExcelDetails, String parameterName, Object value,String datatypeName) {
		// A null value becomes the text "null".
		String parValue = String.valueOf(value);
		// DATE and DATETIME values are left unescaped; other values and every name are escaped
		// like the report name, so Region with North's becomes
		// ['COL0':'Region','COL1':'North\'s'].
		if (!"DATE".equals(datatypeName) && !"DATETIME".equals(datatypeName)) {
			parValue = StringEscapeUtils.escapeJava(parValue);
			if(parValue != null) {
                parValue = parValue.replaceAll("'","\\\\'");
                parValue = parValue.replaceAll("\\$","\\$");
 			   parValue = parValue.replaceAll("\\%", "\\\\%");
				}
		}
		String parName = StringEscapeUtils.escapeJava(parameterName);
		parName = parName.replaceAll("'", "\\\\'");
        parName = parName.replaceAll("\\$","\\$");
		parName = parName.replaceAll("\\%", "\\\\%");
		// JSONObject applies its own JSON escaping on top of the Groovy escaping above.
		if(isExcelDetails) {
			JSONObject jsonObj=new JSONObject();
			jsonObj.put("COL0", parName);
			jsonObj.put("COL1", parValue);
			return jsonObj.toJSONString();
		} else
		if(individualInfo)
		return "'" + parName.toLowerCase() + "':'" + parValue + "'";
		else
			return "['COL0':'" + parName + "','COL1':'" + parValue + "']";
	}

	
	
	/**
	 * Builds the default band tree under a "ReportInfo" root: only the report data, generated date
	 * and two parameter bands get queries, while LOGO, ReportHeader, TableHeader and
	 * ParametersHeader stay empty.
	 */
	private static PublisherBand getDefaultPublisherBand(PublisherBand rootBand, ClientQueryModel clientQueryModel) {
		
	
		if(rootBand == null) rootBand= new PublisherBand("ReportInfo");
		PublisherBand reportHeaderBand  = new PublisherBand("ReportHeader");
		PublisherBand parametersHeaderBand  = new PublisherBand("ParametersHeader");
		PublisherBand parametersDataBand = new PublisherBand("ParametersData");
		PublisherBand parameterInfoBand = new PublisherBand("ParametersInfo");
		PublisherBand tableHeaderBand  = new PublisherBand("TableHeader");
		PublisherBand reportDataBand  = new PublisherBand("ReportData");
		PublisherBand logoBand  = new PublisherBand("LOGO");
		PublisherBand genereatedDateBand = new PublisherBand("GeneratedDate");

		reportHeaderBand.setOrientation(BandOrientation.HORIZONTAL.id);
		parametersHeaderBand.setOrientation(BandOrientation.HORIZONTAL.id);
		parametersDataBand.setOrientation(BandOrientation.HORIZONTAL.id);
		parameterInfoBand.setOrientation(BandOrientation.HORIZONTAL.id);
		tableHeaderBand.setOrientation(BandOrientation.HORIZONTAL.id);
		reportDataBand.setOrientation(BandOrientation.HORIZONTAL.id);
		logoBand.setOrientation(BandOrientation.HORIZONTAL.id);
		genereatedDateBand.setOrientation(BandOrientation.HORIZONTAL.id);
		
		// The data query names here follow a fixed scheme rather than getBand's BandName_Query1
		// scheme.
		PublisherQuery query = new PublisherQuery("Query1");
		query.setSql("select");
		query.setClientQueryModel(clientQueryModel);
		query.setType("orbitqe");
		reportDataBand.addQuery(query);
		
		PublisherQuery paramquery = new PublisherQuery("Data_set_1");
		paramquery.setSql("return " + getParameterData(false,clientQueryModel));
		paramquery.setType("groovy");
		parametersDataBand.addQuery(paramquery);
		
		PublisherQuery param2query = new PublisherQuery("Data_set_2");
		param2query.setSql("return [" + getParameterData(true,clientQueryModel) + "]");
		param2query.setType("groovy");
		parameterInfoBand.addQuery(param2query);

		PublisherQuery genDate = new PublisherQuery("Data_set_2");
		genDate.setSql("return [['Date':'"+OrbitPreferences.getDefaultDateString(null)+"']]");
		genDate.setType("groovy");
		genereatedDateBand.addQuery(genDate);

		// Children are appended in the order LOGO, ReportHeader, TableHeader, ReportData,
		// GeneratedDate, ParametersHeader, ParametersData and ParametersInfo.
		rootBand.addBand(logoBand);
		rootBand.addBand(reportHeaderBand);
		rootBand.addBand(tableHeaderBand);
		rootBand.addBand(reportDataBand);
		rootBand.addBand(genereatedDateBand);		
		rootBand.addBand(parametersHeaderBand);
		rootBand.addBand(parametersDataBand);
		rootBand.addBand(parameterInfoBand);
		

		return rootBand;
	}
	
}
