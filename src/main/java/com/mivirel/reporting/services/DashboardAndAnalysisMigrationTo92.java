/*
 * Converts stored dashboards and analyses to the 92 layout and widget-property format, stamping
 * each finished report with a VERSION property of 92 so that a later run skips it. migrateAll
 * loads the candidate reports from MetaObjectRepository. For dashboards it rewrites the dashboard
 * flags and the part geometry, and it turns legacy image-widget parts into image reports of their
 * own. Each widget report goes through modifyWidget, which renames legacy chart keys to dotted
 * keys and derives per-series settings from the report's VALUE columns. updateReportsVersion
 * stamps VERSION on every report that still lacks it, so running it before migrateAll would make
 * migrateAll skip those reports unconverted.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.dashboard.DashboardFilterWidget;
import com.mivirel.reporting.dto.dashboard.DashboardImageWidget;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardAndAnalysisMigrationTo92 {

	private final Logger logger = LoggerFactory.getLogger(DashboardAndAnalysisMigrationTo92.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	/**
	 * These type codes go into the list handed to getAllDashboardsAndAnalyses. Only DASHBOARD is
	 * also compared with a report's widget type, to choose the dashboard branch.
	 */
	private static final String TABLE_WIDGET = "grid";
	private static final String OPERATIONAL_REPORT = "oper";
	private static final String PIVOT_WIDGET = "pivot-grid";
	private static final String PUBLISHER_REPORT_WIDGET = "pub";
	private static final String SCRIPT_REPORT = "script";
	private static final String CUSTOM_REPORT = "CUSTOM";
	private static final String DASHBOARD = "dashboard";
	private static final String FINANCE_REPORT = "FINANCE";

	/**
	 * Runs in one transaction, so all saves of a run commit together, or are rolled back if an
	 * unchecked exception escapes. Returns the builder's text.
	 */
	@Transactional
	public String migrateAll() {

		logger.debug("Migration started");

		List<String> excludeWidgets = new ArrayList<String>();
		excludeWidgets.add(PIVOT_WIDGET);
		excludeWidgets.add(TABLE_WIDGET);
		excludeWidgets.add(OPERATIONAL_REPORT);
		excludeWidgets.add(PUBLISHER_REPORT_WIDGET);
		excludeWidgets.add(SCRIPT_REPORT);
		excludeWidgets.add(CUSTOM_REPORT);
		excludeWidgets.add(CUSTOM_REPORT);
		excludeWidgets.add(FINANCE_REPORT);

		StringBuilder builder = new StringBuilder();

		// get all dashboards and analyses
		List<Report> mReports = metaObjectRepository.getAllDashboardsAndAnalyses(excludeWidgets);

		// The VERSION check makes repeated runs harmless: a report stamped at the end of this loop
		// body is skipped next time.
		for (Report report : mReports) {
			// already migrated
			if (report.getProperties().containsKey("VERSION")) {
				continue;
			}

			logger.debug("Migrating report =>{}", report.getDefaultLocaleName());

			// modify report settings
			if (DASHBOARD.equals(report.getWidgetType())) {
				report.setProperty("autoInteraction", true);
				// autoRefresh becomes true only when a duration was stored. The duration has to be
				// read before the next statement overwrites it, and a missing one becomes 0.
				report.setProperty("autoRefresh", report.getProperty("autoRefreshDuration") != null);
				report.setProperty("autoRefreshDuration",
						report.getProperty("autoRefreshDuration") != null ? report.getProperty("autoRefreshDuration")
								: 0);

				report.setProperty("theme", "default-theme");
				report.setProperty("thumbnails", true);
				report.setProperty("highlightOthers", true);
				report.setProperty("focusMode", true);
				report.setProperty("crossFilters", true);
				report.setProperty("crossFiltersAcrossBusinessObjects", true);
				report.setProperty("drilldown", true);
				report.setProperty("sorting", true);
				report.setProperty("filterOthers", true);
				report.setProperty("annotations", true);
				report.setProperty("underlyingData", true);

				// dashboard parts
				List<DashboardGroup> dashboardGroups = report.getDashboardGroups();
				for (DashboardGroup group : dashboardGroups) {

					List<DashboardPart> parts = group.getParts();
					for (DashboardPart part : parts) {
						float colWidth = part.getColumnWidth();
						int height = part.getHeight();

						// modify part location and size
						part.setHeight(height * 18 / 14);
						part.setRowIndex(part.getRowIndex() * 18 / 14);

						part.setColumnWidth(colWidth * 4 / 14);
						part.setColumnIndex(part.getColumnIndex() * 12 / 42);

						// modify widget
						Report partDef = part.getReport();
						// A part that has a report gets that report converted and saved
						// separately. The dashboard's own widget properties never pass through
						// modifyWidget.
						if (partDef != null) {
							modifyWidget(partDef);
							metaObjectRepository.save(partDef);
							logger.debug("Dashboard part updated successfully. Name=>{}", partDef.getDefaultLocaleName());
						} else if (part.getProperties().containsKey("DASHBOARD_WIDGET_DEF")) {
							if (part.getProperty("DASHBOARD_WIDGET_DEF") instanceof DashboardImageWidget) {
								 // A legacy image widget becomes a new image report with empty
								 // query settings and the name "ImageWidget-" plus the part id.
								 // Its only widget properties are a hidden title and the image
								 // URL.
								 Report rep = new Report();
								 rep.setFolder(null);
								 rep.setQuerySettings(new QuerySettings());
								 rep.setDefaultLocaleName("ImageWidget-" + part.getId());
								 rep.setReportType("image");
								 rep.setReportResultType("image");
								 rep.setReportConfigType("empty");

								DashboardImageWidget dashboardImageWidget = (DashboardImageWidget) part
										.getProperty("DASHBOARD_WIDGET_DEF");
								Map<String, Object> widgetProperties = new HashMap<>();
								widgetProperties.put("titleCondition", "none");
								widgetProperties.put("image.URL", dashboardImageWidget.getImageUrl());
								rep.setWidgetProperties(widgetProperties);

								// The new report is saved before it is attached. The legacy
								// DASHBOARD_WIDGET_DEF entry is then dropped, so the saved part
								// refers to a stored report and cannot enter this branch again.
								metaObjectRepository.save(rep);
								part.setReport(rep);
								part.getProperties().remove("DASHBOARD_WIDGET_DEF");
								metaObjectRepository.save(part);
							} else if (part.getProperty("DASHBOARD_WIDGET_DEF") instanceof DashboardFilterWidget) {
							}
						}
					}
				}

			} else {
				// analysis
				modifyWidget(report);
			}

			// The stamp and save come only after all conversions above have finished, so a report
			// whose conversion throws keeps no VERSION and is retried on the next run.
			report.setProperty("VERSION", 92);
			metaObjectRepository.save(report);

			logger.debug("Report migrated successfully. Name=>{}", report.getDefaultLocaleName());
		}

		return builder.toString();
	}

	/**
	 * Loads every report through findAllReports, not just the migration candidates, and marks each
	 * unversioned one as 92 without converting it.
	 */
	@Transactional
	public void updateReportsVersion() {
		List<Report> mReports = metaObjectRepository.findAllReports();

		for (Report report : mReports) {
			if (!report.getProperties().containsKey("VERSION")) {
				report.setProperty("VERSION", 92);
				metaObjectRepository.save(report);

				logger.debug("Report version updated successfully. Name=>{}", report.getDefaultLocaleName());
			}
		}
	}

	/**
	 * Edits the report's widget-property map in place. A null map returns at once and leaves the
	 * report type untouched. Otherwise the report type must be non-null, because indexOf is called
	 * on it. The raw Map lets Boolean, Integer and String values share one map.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void modifyWidget(Report partDef) {
		Map widgetProperties = (Map) partDef.getWidgetProperties();

		if (widgetProperties == null) {
			return;
		}

		// Every converted widget gets a custom chart title equal to the report's default-locale
		// name, which replaces any existing chart.title.
		widgetProperties.put("chart.titleCondition", "custom");
		widgetProperties.put("chart.title", partDef.getDefaultLocaleName());

		if (widgetProperties.containsKey("hierarchy")) {
			// chart
			Boolean hier = (Boolean) widgetProperties.get("hierarchy");
			if (hier) {
				widgetProperties.put("xaxis.categoryDims", "hier");
			}
		}

		String type = partDef.getReportType();

		// stacked and full stacked
		if (type.indexOf("-stacked") != -1) {
			widgetProperties.put("stacked", true);
		}

		if (type.indexOf("-stacked-100") != -1) {
			widgetProperties.put("fullStack", true);
		}

		if (widgetProperties.containsKey("donut")) {
			// donut chart
			int donut = (int) widgetProperties.get("donut");
			widgetProperties.put("chart.pieStyle", "donut");
			widgetProperties.put("chart.donutInnerSize", "" + donut);
		}

		type = partDef.getReportType();
		// At most one branch of this chain runs. It matches on the type read here, so a
		// setReportType call inside a branch does not affect the later tests.
		if (type.indexOf("comb-chart") != -1) {
			// combination chart
			widgetProperties.put("chartType", "column");
			String series = (String) widgetProperties.get("series");

			if (StringUtils.isBlank(series)) {
				series = "column,line,line,line,line,line,line,line,line,line";
			}

			// The i-th VALUE column takes the i-th listed chart type, or "line" once the list runs
			// out. With series "column,line" and three value columns, series 0 is column and
			// series 1 and 2 are line.
			String[] chartTypes = series.split(",");

			List<ReportColumn> columns = partDef.getColumns();
			int colCount = 0;
			for (ReportColumn column : columns) {
				if (column.getDimensionType() == DimensionType.VALUE) {
					widgetProperties.put("series." + colCount + ".id", colCount);
					if (chartTypes != null && chartTypes.length > colCount) {
						widgetProperties.put("series." + colCount + ".type", chartTypes[colCount]);
					} else {
						widgetProperties.put("series." + colCount + ".type", "line");
					}
					colCount++;
				}
			}
		} else if ("radar-filled".equals(type)) {
			// radar filled
			partDef.setReportResultType("radarchart");
			partDef.setReportConfigType("radarchart");
			// Filled radar is the default. Only an explicit radarFilled of false switches the
			// report to radar-line with chart type sline.
			partDef.setReportType("radar-area");
			widgetProperties.put("chartType", "sarea");

			if (widgetProperties.containsKey("radarFilled")) {
				Boolean filled = (Boolean) widgetProperties.get("radarFilled");
				if (!filled) {
					partDef.setReportType("radar-line");
					widgetProperties.put("chartType", "sline");
				}
			}
		} else if ("guage-chart".equals(type)) {
			// guage chart
			partDef.setReportType("gauge-solid");
			partDef.setReportConfigType("gaugechart");
			partDef.setReportResultType("gauge");

			// minimum and maximum are copied to min and max and are themselves left in place. An
			// absent key stores null under the new name.
			widgetProperties.put("min", widgetProperties.get("minimum"));
			widgetProperties.put("max", widgetProperties.get("maximum"));
		} else if ("column-multi-axis".equals(type)) {
			// multi axis chart
			int colCount = 0;
			List<ReportColumn> columns = partDef.getColumns();
			for (ReportColumn column : columns) {
				if (column.getDimensionType() == DimensionType.VALUE) {
					widgetProperties.put("series." + colCount + ".id", colCount);
					// The first VALUE series stays on the primary axis, and every later one is
					// moved to the y2 axis.
					if (colCount > 0) {
						widgetProperties.put("series." + colCount + ".y2Axis", true);
					}
					colCount++;
				}
			}
		} else if ("pie-basic".equals(type) || "pie-donut".equals(type)) {
			// pie chart
			if (widgetProperties.get("position") != null) {
				// A position of none turns the series labels off, and inside or outside carries
				// over as the label position. Any other value is ignored, and the position key
				// itself is kept.
				if ("none".equals(widgetProperties.get("position"))) {
					widgetProperties.put("series.labels", false);
				} else if ("inside".equals(widgetProperties.get("position"))
						|| "outside".equals(widgetProperties.get("position"))) {
					widgetProperties.put("series.labelPosition", widgetProperties.get("position"));
				}
			}
		} else if ("area-spline".equals(type)) {
			// spline area chart
			widgetProperties.put("chartType", "area");
			List<ReportColumn> columns = partDef.getColumns();
			int colCount = 0;
			for (ReportColumn column : columns) {
				if (column.getDimensionType() == DimensionType.VALUE) {
					// Every VALUE series is drawn as an area with a spline line.
					widgetProperties.put("series." + colCount + ".type", "area");
					widgetProperties.put("series." + colCount + ".lineType", "spline");
					colCount++;
				}
			}
		} else if ("scatter-basic".equals(type) || "scatter-bubble".equals(type)) {
			// scatter chart
			partDef.setReportResultType("hscatterandbubbleChart");
		} else if (type.indexOf("tree-map") != -1 || type.indexOf("sun-burst") != -1) {
			// tree chart
			List<ReportColumn> allCols = partDef.getColumns();
			List<ReportColumn> colorCols = new ArrayList<>();

			for (ReportColumn reportColumn : allCols) {
				// Columns are matched by the string form of their dimension type. Those equal to
				// "color" are removed from the list that getColumns returned.
				if ("color".equals(reportColumn.getDimensionType().toString())) {
					colorCols.add(reportColumn);
				}
			}

			if (CollectionUtils.isNotEmpty(colorCols)) {
				allCols.removeAll(colorCols);
			}

		} else if ("freetextwidget".equals(type)) {
			partDef.setReportType("text");
			partDef.setReportConfigType("empty");
			partDef.setReportResultType("styledtext");
			// The legacy text moves to styledtext.text, and the title is hidden.
			widgetProperties.put("styledtext.text", widgetProperties.get("text"));
			widgetProperties.put("titleCondition", "none");
		}

		// From here on, conversions apply to every widget type: each legacy key is copied to its
		// dotted name and then removed.
		if (widgetProperties.containsKey("type")) {
			// 3d
			widgetProperties.put("chart.options3d.enabled", widgetProperties.get("type"));
			widgetProperties.remove("type");
		}

		if (widgetProperties.containsKey("horizontalGrid")) {
			// y axis
			widgetProperties.put("yaxis.gridLines", widgetProperties.get("horizontalGrid"));
			widgetProperties.remove("horizontalGrid");
		}

		if (widgetProperties.containsKey("verticalGrid")) {
			// x axis
			widgetProperties.put("xaxis.gridLines", widgetProperties.get("verticalGrid"));
			widgetProperties.remove("verticalGrid");
		}

		if (widgetProperties.containsKey("zoom")) {
			Boolean zoom = (Boolean) widgetProperties.get("zoom");
			if (zoom) {
				widgetProperties.put("chart.zoomType", "xy");
			} else {
				// When zoom is false, chart.zoomType is stored with a null value rather than being
				// left absent.
				widgetProperties.put("chart.zoomType", null);
			}
			widgetProperties.remove("zoom");
		}

		if (widgetProperties.containsKey("backgroundColor")) {
			// background color
			widgetProperties.put("chart.backgroundColor", widgetProperties.get("backgroundColor"));
			widgetProperties.put("chart.plotBackgroundColor", widgetProperties.get("backgroundColor"));
			widgetProperties.remove("backgroundColor");
		}

		if (widgetProperties.containsKey("xTitleHidden") && widgetProperties.get("xTitleHidden") != null) {
			// x axis title
			Boolean titleCond = (Boolean) widgetProperties.get("xTitleHidden");
			widgetProperties.put("xaxis.titleCondition", titleCond ? "none" : "auto");
			widgetProperties.remove("xTitleHidden");
		}

		// This step runs after the hidden-title step, so a non-null xTitle always wins. For
		// example, xTitleHidden true together with xTitle "Month" ends as titleCondition custom
		// with title "Month".
		if (widgetProperties.containsKey("xTitle") && widgetProperties.get("xTitle") != null) {
			widgetProperties.put("xaxis.titleCondition", "custom");
			widgetProperties.put("xaxis.title", widgetProperties.get("xTitle"));
			widgetProperties.remove("xTitle");
		}

		if (widgetProperties.containsKey("xPosition") && widgetProperties.get("xPosition") != null) {
			// x axis position
			widgetProperties.put("xaxis.axisPosition", widgetProperties.get("xPosition"));
			widgetProperties.remove("xPosition");
		}

		if (widgetProperties.containsKey("xRotate") && widgetProperties.get("xRotate") != null) {
			// x axis label angle
			Integer angle = (Integer) widgetProperties.get("xRotate");
			// Free angles are snapped to the nearest supported angle: 30 becomes 45, -60 becomes
			// -45, and -80 becomes -90.
			int[] vals = { 0, 45, -45, -90 };
			int val = findClosest(vals, angle);
			widgetProperties.put("xaxis.labelAngle", val);
			widgetProperties.remove("xRotate");
		}

		if (widgetProperties.containsKey("yTitleHidden") && widgetProperties.get("yTitleHidden") != null) {
			// y axis title
			Boolean titleCond = (Boolean) widgetProperties.get("yTitleHidden");
			widgetProperties.put("yaxis.titleCondition", titleCond ? "none" : "auto");
			widgetProperties.remove("yTitleHidden");
		}

		if (widgetProperties.containsKey("yTitle") && widgetProperties.get("yTitle") != null) {
			widgetProperties.put("yaxis.titleCondition", "custom");
			widgetProperties.put("yaxis.title", widgetProperties.get("yTitle"));
			widgetProperties.remove("yTitle");
		}

		if (widgetProperties.containsKey("yPosition") && widgetProperties.get("yPosition") != null) {
			// y axis position
			widgetProperties.put("yaxis.axisPosition", widgetProperties.get("yPosition"));
			widgetProperties.remove("yPosition");
		}

		if (widgetProperties.containsKey("yRotate") && widgetProperties.get("yRotate") != null) {
			// y axis label angle
			Integer angle = (Integer) widgetProperties.get("yRotate");
			int[] vals = { 0, 45, -45, -90 };
			int val = findClosest(vals, angle);
			widgetProperties.put("yaxis.labelAngle", val);
			widgetProperties.remove("yRotate");
		}

		// A missing or null scale defaults the unit to thousands. A key that is present but null
		// is not removed.
		if (widgetProperties.containsKey("scale") && widgetProperties.get("scale") != null) {
			// y axis scale
			widgetProperties.put("yaxis.format.unit", widgetProperties.get("scale"));
			widgetProperties.remove("scale");
		} else {
			widgetProperties.put("yaxis.format.unit", "thousands");
		}

		// series
		List<ReportColumn> columns = partDef.getColumns();
		int colCount = 0;

		// Series numbers count only VALUE columns, in column order. Each setting read here is
		// copied to every value series.
		for (ReportColumn column : columns) {
			if (column.getDimensionType() == DimensionType.VALUE) {
				if (widgetProperties.containsKey("labelFontPosition")
						&& widgetProperties.get("labelFontPosition") != null) {
					if (!"none".equals((widgetProperties.get("labelFontPosition")))) {
						widgetProperties.put("series." + colCount + ".labels", true);
					}
					if ("insideStart".equals((widgetProperties.get("labelFontPosition")))
							|| "insideEnd".equals((widgetProperties.get("labelFontPosition")))) {
						widgetProperties.put("series." + colCount + ".labelInside", true);
					}
				}

				if (widgetProperties.containsKey("labelOrientation")
						&& widgetProperties.get("labelOrientation") != null) {
					if ("vertical".equals(widgetProperties.get("labelOrientation"))) {
						widgetProperties.put("series." + colCount + ".labelRotation", 90);
					}
				}

				if (widgetProperties.containsKey("showMarkers") && widgetProperties.get("showMarkers") != null) {
					widgetProperties.put("series." + colCount + ".showPointMarkers",
							(widgetProperties.get("showMarkers")));
				}

				// The first value series is skipped, so with multiAxis true and three value
				// columns, series 1 and 2 go to y2. The y2 title is rewritten on each pass with
				// the same value.
				if (colCount > 0 && widgetProperties.containsKey("multiAxis")
						&& widgetProperties.get("multiAxis") != null) {
					Boolean multiAxis = (Boolean) widgetProperties.get("multiAxis");
					if (multiAxis) {
						widgetProperties.put("series." + colCount + ".y2Axis", true);
						if (widgetProperties.containsKey("y2Title") && widgetProperties.get("y2Title") != null) {
							widgetProperties.put("y2axis.titleCondition", "custom");
							widgetProperties.put("y2axis.title", widgetProperties.get("y2Title"));
						}
					}
				}

				colCount++;
			}
		}

		// The legacy label and marker keys can only be removed after the loop, because the loop
		// reads them once for each series.
		if (widgetProperties.containsKey("labelFontPosition") && widgetProperties.get("labelFontPosition") != null) {
			widgetProperties.remove("labelFontPosition");
		}

		if (widgetProperties.containsKey("showMarkers") && widgetProperties.get("showMarkers") != null) {
			widgetProperties.remove("showMarkers");
		}

		if (widgetProperties.containsKey("labelOrientation") && widgetProperties.get("labelOrientation") != null) {
			widgetProperties.remove("labelOrientation");
		}

		// legend
		if (widgetProperties.containsKey("legendHide") && widgetProperties.get("legendHide") != null) {
			widgetProperties.put("legend.show", !(Boolean) (widgetProperties.get("legendHide")));
			widgetProperties.remove("legendHide");
		}

		// The dock step runs after legendHide and forces legend.show to true. So legendHide true
		// together with dock "right" still shows the legend, aligned right.
		if (widgetProperties.containsKey("dock") && widgetProperties.get("dock") != null) {
			widgetProperties.put("legend.alignment", (widgetProperties.get("dock")));
			widgetProperties.put("legend.show", true);
			widgetProperties.remove("dock");
		}

		// Writes the edited map back, so the report holds it whether or not the getter returned
		// the stored instance.
		partDef.setWidgetProperties(widgetProperties);
	}

	/**
	 * Returns the element of arr nearest to target. Because the comparison is strict, the earlier
	 * element wins a tie. arr must be non-empty, since arr[0] is read first.
	 */
	private int findClosest(int arr[], int target) {
		int idx = 0; // Initially take the first element of the array as the closest
		int dist = Math.abs(arr[0] - target);
		for (int i = 1; i < arr.length; i++) {
			int cdist = Math.abs(arr[i] - target);
			if (cdist < dist) {
				idx = i;
				dist = cdist;
			}
		}
		return arr[idx];
	}

}
