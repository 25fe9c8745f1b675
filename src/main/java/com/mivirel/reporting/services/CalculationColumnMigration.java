/*
 * Links each report's expression-based columns to a shared calculation column. For every report,
 * it groups columns that have an expression, no logical column and no REF_CALC_COL_KEY by their
 * expression, taking them from both the report's columns and its condition columns. For each
 * expression it reuses an existing CALCULATION column with that expression or creates one. It then
 * stores that column's key in REF_CALC_COL_KEY on every grouped column. Columns already marked are
 * skipped, so a rerun handles only new ones.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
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
public class CalculationColumnMigration {

	private final Logger logger = LoggerFactory.getLogger(CalculationColumnMigration.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	/**
	 * Runs the whole migration, across all reports, in one transaction.
	 */
	@Transactional
	public void migrateAll() {
		logger.info("Calculation column migration started");
		List<Report> findAllReportMetaObjects = metaObjectRepository.findAllReportMetaObjects();
		for(Report report:findAllReportMetaObjects) {
			logger.debug("checking calcuation columns exist or not for the report =>{}", report.getDefaultLocaleName());
			Map<String,List<ReportColumn>> calcColumnMap = new HashMap<>();
			List<ReportColumn> columns = report.getColumns();
			Map<String,ReportColumn> existingCalColumnsMap = new HashMap<>();
			for(ReportColumn column:columns) {
				if(column.getLogicalColumn()==null && StringUtils.isNotBlank(column.getExpression())) {
					// Existing CALCULATION columns become reuse targets keyed by expression and
					// are never grouped themselves.
					if(column.getDimensionType().equals(DimensionType.CALCULATION)) {
						existingCalColumnsMap.put(column.getExpression(), column);
						continue;
					}
					if(column.getProperty("REF_CALC_COL_KEY")==null) {
						List<ReportColumn> colsList = calcColumnMap.get(column.getExpression());
						if(CollectionUtils.isEmpty(colsList)) {
							colsList = new ArrayList<>();
							colsList.add(column);
							calcColumnMap.put(column.getExpression(), colsList);
							continue;
						}
						colsList.add(column);
					}
				}
			}
			List<ReportCondition> conditions = report.getConditions();
			for (ReportCondition condition : conditions) {
				ReportColumn column = condition.getReportColumn();
				// Condition columns are grouped by the same test as report columns.
				if(column!=null && (column.getLogicalColumn()==null &&  StringUtils.isNotBlank( column.getExpression())) && column.getProperty("REF_CALC_COL_KEY")==null) {
					List<ReportColumn> colsList = calcColumnMap.get(column.getExpression());
					if(CollectionUtils.isEmpty(colsList)) {
						colsList = new ArrayList<>();
						colsList.add(column);
						calcColumnMap.put(column.getExpression(), colsList);
						continue;
					}
					colsList.add(column);
				}
			}
			if(calcColumnMap.size()>0) {
				logger.info("Report Name =>{}, No of calculation columns {}",report.getDefaultLocaleName(),calcColumnMap.size());
				logger.debug("************************************************************************");
				for(Map.Entry<String,List<ReportColumn>> entry:calcColumnMap.entrySet()) {
					final String key = entry.getKey();
					final List<ReportColumn> calcColumns = entry.getValue();
					for(ReportColumn calcColumn:calcColumns) {
						// The first column of a group creates the calculation column, copying its
						// child properties, and records it under the expression. Later columns
						// then reuse it. For example, three columns with expression "a+b" and no
						// existing CALCULATION column yield one new column, and all three get its
						// key.
						ReportColumn column1 = existingCalColumnsMap.get(calcColumn.getExpression());
						if(column1==null) {
							column1 = new ReportColumn(report);
							column1.setDimensionType(DimensionType.CALCULATION);
							Map<String,Object> propsMap =new HashMap<>();
							propsMap.putAll(calcColumn.getChildProperties());
							column1.setChildProperties(propsMap);
							column1.setAggregationType(AggregationType.NONE);
							column1 = metaObjectRepository.save(column1);
							logger.info("Added new calculation column=>{}",column1.getDefaultLocaleName());
							existingCalColumnsMap.put(key, column1);
						}
						calcColumn.setProperty("REF_CALC_COL_KEY", column1.getObjectKey());
						calcColumn = metaObjectRepository.save(calcColumn);
					}
				}
				logger.debug("************************************DONE********************************");
			}
		}
		logger.info("Calculation column migration is done");
	}
}
