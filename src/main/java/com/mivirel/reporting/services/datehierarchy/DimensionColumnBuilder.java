/*
 * Builds a formula-backed LogicalColumn that exposes one date part of an existing date column and
 * adds it to that column's logical table. The constructor fills four per-instance tables keyed by
 * DateDimensionType: function names, display names, default data types and, for month and day
 * names, the numeric part to sort by. Chained setters record optional settings. build checks that
 * a source column with a table is set, fills each unset setting from the tables or a fixed
 * default, and stores the generated formula as column properties.
 */
package com.mivirel.reporting.services.datehierarchy;

import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;

import java.util.EnumMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionColumnBuilder {

	private final Logger logger = LoggerFactory.getLogger(DimensionColumnBuilder.class);
	
	/**
	 * Fixed at construction; no setter changes it, and build rejects null.
	 */
	private DateDimensionType dimension;
	private AggregationType aggregationType;
	private DataType dataType;
	private String name;
	private String description;
	private FieldType filedType;
	/**
	 * Stays false unless isSearchable is called, and is written as "sr" on every build.
	 */
	private boolean isSearchable;
	private String expression;
	private LogicalColumn sourceDateColumn;
	/**
	 * Function name per date part; every DateDimensionType constant has an entry here and in the
	 * name and data type tables.
	 */
	private EnumMap<DateDimensionType, String> dimensionFunctionMap;
	private EnumMap<DateDimensionType, String> dimensionNameMap;
	private EnumMap<DateDimensionType, DataType> dimensionDatatypeMap;
	/**
	 * Maps a text part to the numeric part whose formula is stored as its alt_sort_order property,
	 * e.g. MONTHNAME to CALENDARMONTH.
	 */
	private EnumMap<DateDimensionType, DateDimensionType> dimensionAltSortOrderMap;
	
	
	
	/**
	 * The tables are filled per instance before the dimension is stored. A null dimension is
	 * accepted here and rejected only by build.
	 */
	public DimensionColumnBuilder(DateDimensionType dimension) {
		populateFunctionMap();
		populateDataTypeMap();
		populateAltSortOrderMap();
		populateNameMap();
		this.dimension = dimension;
	}
	
	/**
	 * Only the four name parts have entries, so other parts get no alt_sort_order property.
	 */
	private void populateAltSortOrderMap() {
		dimensionAltSortOrderMap = new EnumMap<DateDimensionType, DateDimensionType>(DateDimensionType.class);
		dimensionAltSortOrderMap.put(DateDimensionType.MONTHNAME,DateDimensionType.CALENDARMONTH);
		dimensionAltSortOrderMap.put(DateDimensionType.MONTHSHORTNAME,DateDimensionType.CALENDARMONTH);
		dimensionAltSortOrderMap.put(DateDimensionType.DAYNAME,DateDimensionType.WEEKDAY);
		dimensionAltSortOrderMap.put(DateDimensionType.DAYSHORTNAME,DateDimensionType.WEEKDAY);
	}

	private void populateNameMap() {
		dimensionNameMap  = new EnumMap<DateDimensionType, String>(DateDimensionType.class);
		dimensionNameMap.put(DateDimensionType.CALENDARYEAR, "Calendar Year");
		dimensionNameMap.put(DateDimensionType.LEAPYEAR, "Leap Year");
		dimensionNameMap.put(DateDimensionType.CALENDARQUARTER, "Calendar Quarter");
		dimensionNameMap.put(DateDimensionType.CALENDARMONTH, "Calendar Month");
		dimensionNameMap.put(DateDimensionType.MONTHNAME, "Month Name");
		dimensionNameMap.put(DateDimensionType.MONTHSHORTNAME, "Month Short Name");
		dimensionNameMap.put(DateDimensionType.MONTHDAYS, "Month Days");
		dimensionNameMap.put(DateDimensionType.MONTHDAY, "Month Day");
		dimensionNameMap.put(DateDimensionType.CALENDARWEEK, "Calendar Week");
		dimensionNameMap.put(DateDimensionType.MONTHWEEK, "Month Week");
		dimensionNameMap.put(DateDimensionType.WEEKDAY, "Week Day");
		dimensionNameMap.put(DateDimensionType.YEARDAY, "Year Day");
		dimensionNameMap.put(DateDimensionType.DAYNAME, "Day Name");
		dimensionNameMap.put(DateDimensionType.DAYSHORTNAME, "Day Short Name");
		dimensionNameMap.put(DateDimensionType.HOUR, "Hour");
		dimensionNameMap.put(DateDimensionType.MINUTE, "Minute");
		dimensionNameMap.put(DateDimensionType.SECOND, "Second");
		dimensionNameMap.put(DateDimensionType.MILLISECOND, "Milli Second");
	}

	private void populateDataTypeMap() {
		dimensionDatatypeMap = new EnumMap<DateDimensionType, DataType>(DateDimensionType.class);
		dimensionDatatypeMap.put(DateDimensionType.CALENDARYEAR,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.LEAPYEAR,DataType.STRING);
		dimensionDatatypeMap.put(DateDimensionType.CALENDARQUARTER,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.CALENDARMONTH,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.MONTHNAME,DataType.STRING);
		dimensionDatatypeMap.put(DateDimensionType.MONTHSHORTNAME,DataType.STRING);
		dimensionDatatypeMap.put(DateDimensionType.MONTHDAYS,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.MONTHDAY,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.CALENDARWEEK,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.MONTHWEEK,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.WEEKDAY,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.YEARDAY,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.DAYNAME,DataType.STRING);
		dimensionDatatypeMap.put(DateDimensionType.DAYSHORTNAME,DataType.STRING);
		dimensionDatatypeMap.put(DateDimensionType.HOUR,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.MINUTE,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.SECOND,DataType.INTEGER);
		dimensionDatatypeMap.put(DateDimensionType.MILLISECOND,DataType.INTEGER);
	}
	private void populateFunctionMap() {
		dimensionFunctionMap = new EnumMap<DateDimensionType, String>(DateDimensionType.class);
		// Three parts map to a shorter function: CALENDARYEAR to YEAR, CALENDARMONTH to MONTH and
		// MONTHDAY to DAY. Every other part uses its constant's own name.
		dimensionFunctionMap.put(DateDimensionType.CALENDARYEAR, "YEAR");
		dimensionFunctionMap.put(DateDimensionType.CALENDARMONTH, "MONTH");
		dimensionFunctionMap.put(DateDimensionType.MONTHDAY, "DAY");
		dimensionFunctionMap.put(DateDimensionType.HOUR, "HOUR");
		dimensionFunctionMap.put(DateDimensionType.MINUTE, "MINUTE");
		dimensionFunctionMap.put(DateDimensionType.SECOND, "SECOND");
		dimensionFunctionMap.put(DateDimensionType.MILLISECOND, "MILLISECOND");
		dimensionFunctionMap.put(DateDimensionType.LEAPYEAR, "LEAPYEAR");
		dimensionFunctionMap.put(DateDimensionType.CALENDARQUARTER, "CALENDARQUARTER");
		dimensionFunctionMap.put(DateDimensionType.MONTHNAME, "MONTHNAME");
		dimensionFunctionMap.put(DateDimensionType.MONTHSHORTNAME, "MONTHSHORTNAME");
		dimensionFunctionMap.put(DateDimensionType.MONTHDAYS, "MONTHDAYS");
		dimensionFunctionMap.put(DateDimensionType.CALENDARWEEK, "CALENDARWEEK");
		dimensionFunctionMap.put(DateDimensionType.MONTHWEEK, "MONTHWEEK");
		dimensionFunctionMap.put(DateDimensionType.WEEKDAY, "WEEKDAY");
		dimensionFunctionMap.put(DateDimensionType.YEARDAY, "YEARDAY");
		dimensionFunctionMap.put(DateDimensionType.DAYNAME, "DAYNAME");
		dimensionFunctionMap.put(DateDimensionType.DAYSHORTNAME, "DAYSHORTNAME");
	}
	
	/**
	 * Each setter stores its argument and returns this, so calls chain in any order before build.
	 * Leaving a setting unset, or passing null, makes build use its default.
	 */
	public DimensionColumnBuilder setAggregationType(AggregationType aggregationType) {
		this.aggregationType = aggregationType;
		return this;
	}

	public DimensionColumnBuilder setDataType(DataType dataType) {
		this.dataType = dataType;
		return this;
	}

	public DimensionColumnBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public DimensionColumnBuilder withDescription(String description) {
		this.description = description;
		return this;
	}

	public DimensionColumnBuilder setFiledType(FieldType filedType) {
		this.filedType = filedType;
		return this;
	}

	public DimensionColumnBuilder isSearchable(boolean isSearchable) {
		this.isSearchable = isSearchable;
		return this;
	}

	public DimensionColumnBuilder usingExpression(String expression) {
		this.expression = expression;
		return this;
	}
	
	/**
	 * The source column supplies the new column's table, the default name prefix and both keys in
	 * the generated formula.
	 */
	public DimensionColumnBuilder forDateColumn(LogicalColumn sourceDateColumn) {
		this.sourceDateColumn = sourceDateColumn;
		return this;
	}
	
	public LogicalColumn build() {
		// Checked first, so on failure nothing is created or added to the table.
		if (sourceDateColumn == null || sourceDateColumn.getLogicalTable() == null || dimension == null) {
			throw new IllegalStateException("Insuffecient data to build dimension column!!");
		}
		logger.info("Building dimension column for column {} for dimension {}",sourceDateColumn.getObjectKey(), dimension);
		// Default name and description: a source column named Order Date with MONTHNAME gives
		// "Order Date(Month Name)".
		String dimensionName = sourceDateColumn.getDefaultLocaleName() + "(" + dimensionNameMap.get(dimension) + ")";

		LogicalColumn dimensionColumn = new LogicalColumn();
		dimensionColumn.setLogicalTable(sourceDateColumn.getLogicalTable());
		// The fallbacks are aggregation NONE, the part's default data type (INTEGER for numeric
		// parts such as CALENDARYEAR, STRING for name parts such as DAYNAME) and field type
		// DIMENSION.
		dimensionColumn.setAggregationType(aggregationType != null ? aggregationType : AggregationType.NONE);
		dimensionColumn.setDataType(dataType != null ? dataType : dimensionDatatypeMap.get(dimension));
		// Name and description are stored for locale "en" only.
		dimensionColumn.setName(new LocalizedString("en", name != null ? name : dimensionName));
		dimensionColumn.setDescription(
				new LocalizedString("en", description != null ? description : dimensionName));
		dimensionColumn.setFieldType(filedType != null ? filedType : FieldType.DIMENSION);
		dimensionColumn.setProperty("sr", isSearchable);
		dimensionColumn.setProperty("tct", TargetColumnType.FORMULA);
		
		// A custom expression replaces only the "tc" formula; alt_sort_order is still generated
		// from the source column and the function table.
		String columnExpression = expression != null ? expression : generateExpression(dimension);
		logger.info("Column Expression {}",columnExpression);
		dimensionColumn.setProperty("tc", columnExpression);
		// Add alt sort order based on dimension
		if(dimensionAltSortOrderMap.containsKey(dimension)) {
			dimensionColumn.setProperty("alt_sort_order", generateExpression(dimensionAltSortOrderMap.get(dimension)));
		}
		// The column is attached to the source table here, before it is returned.
		sourceDateColumn.getLogicalTable().addLogicalColumn(dimensionColumn);
		return dimensionColumn;
	}

	/**
	 * Returns FUNCTION([tableKey.columnKey]): CALENDARMONTH on table key orders and column key
	 * order_date gives "MONTH([orders.order_date])". Relies on build's check that the source
	 * column and its table are set.
	 */
	private String generateExpression(DateDimensionType dimensionToGenerateExpression) {
		String formula = dimensionFunctionMap.get(dimensionToGenerateExpression);
		return formula + "([" + sourceDateColumn.getLogicalTable().getObjectKey() + "."
				+ sourceDateColumn.getObjectKey() + "])";
	}
	
}
