/*
 * Patch 1 rewrites each logical table whose inherited meta object has property "stt" equal to
 * DATE_LOOKUP. execute loads every logical table from the repository and hands each to
 * updateDateLookUp, wrapping any exception in an OrbitPatchExecutionException. For a matching
 * table, the month and day name columns become CASE formulas keyed on their numeric columns and
 * are saved. Then, if a relationship in the table's logical model uses the table and its to-column
 * is named "Date", every column's display name gets that relationship's from-column name appended.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateDateLookUpPatch implements IOrbitPatch {
	
	private static final Logger logger = LoggerFactory.getLogger(UpdateDateLookUpPatch.class);

	@Autowired
	MetaObjectRepository metaObjectRepository;

	@Override
	public void execute() throws OrbitPatchExecutionException {
		try {

			List<MetaObject> ltables = metaObjectRepository.findAllByType(LogicalTable.class);

			for (MetaObject logicalTable : ltables) {
				// The cast relies on findAllByType(LogicalTable.class) returning only LogicalTable
				// instances.
				updateDateLookUp((LogicalTable) logicalTable);
			}

		} catch (Exception e) {
			// One failing table ends the loop, so tables after it are not processed in this run.
			throw new OrbitPatchExecutionException("Error occured while executing orbit patch " + this.getPatchNumber(),
					e);
		}

	}

	@Override
	public Long getPatchNumber() {
		return 1L;
	}

	private void updateDateLookUp(LogicalTable dateLogicalTable) {
		// Tables without "stt", or with any other value, are left untouched and nothing is saved
		// for them.
		if (dateLogicalTable.getInheritedMetaObject().getProperties().containsKey("stt")
				&& dateLogicalTable.getInheritedMetaObject().getProperties().get("stt").equals("DATE_LOOKUP")) {
			logger.debug("updating logical model" + dateLogicalTable.getObjectKey());
			String[] dayNames = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
			String[] dayShortNames = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

			String[] monthNames = { "January", "February", "March", "April", "May", "June", "July", "August",
					"September", "October", "November", "December" };
			String[] monthShortNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
					"Dec" };

			Map<String, LogicalColumn> columnsMap = new HashMap<String, LogicalColumn>();
			List<LogicalColumn> lcs = dateLogicalTable.getLogicalColumns();
			for (LogicalColumn logicalColumn : lcs) {
				Map<String, Object> columnProperties = logicalColumn.getProperties();
				String targetColumnName = (String) columnProperties.get("tc");
				// Keys are upper-cased "tc" values, so the lookups below match regardless of case;
				// a later column with the same name replaces an earlier one.
				columnsMap.put(targetColumnName.toUpperCase(), logicalColumn);
			}

			// The three arrays are parallel: index i pairs a name column with its number column
			// and its name list, e.g. i = 0 fills MONTHNAME from CALENDARMONTH using monthNames.
			String[] ChangeFields = { "MONTHNAME", "MONTHSHORTNAME", "DAYNAME", "DAYSHORTNAME" };
			String[] orderFields = { "CALENDARMONTH", "CALENDARMONTH", "WEEKDAY", "WEEKDAY" };
			Object[] namesArray = { monthNames, monthShortNames, dayNames, dayShortNames };
			List<LogicalColumn> updatedColumns = new ArrayList<>();
			for (int i = 0; i < ChangeFields.length; i++) {
				LogicalColumn lColumn = columnsMap.get(ChangeFields[i]);
				// A name column is changed only when both it and its number column exist;
				// otherwise that pair is skipped.
				if (lColumn != null) {
					LogicalColumn lc = columnsMap.get(orderFields[i]);
					if (lc != null) {
						StringBuffer caseString = new StringBuffer("CASE(");
						String caseExpression = "[" + lc.getLogicalTable().getObjectKey() + "." + lc.getObjectKey()
								+ "]";
						String[] names = (String[]) namesArray[i];
						for (int j = 0; j < names.length; j++) {
							// Number j + 1 maps to names[j], so for table key T and column key C
							// the month formula reads CASE([T.C] = "1"; "January"; [T.C] = "2";
							// "February"; ... "").
							caseString
									.append(caseExpression + " = \"" + (j + 1) + "\"; \"" + names[j] + "\"; ");
						}
						// The closing "" is the result when the number matches none of the names.
						caseString.append("\"\")");

						lColumn.setProperty("tct", TargetColumnType.FORMULA);
						lColumn.setProperty("tc", caseString.toString());
						// Sorting on the number reference keeps months and days in calendar order
						// rather than alphabetical order.
						lColumn.setProperty("alt_sort_order", caseExpression);
						updatedColumns.add(lColumn);
					}
				}
			}
			// saveAll runs only when at least one name column was rewritten.
			if (CollectionUtils.isNotEmpty(updatedColumns)) {
				metaObjectRepository.saveAll(updatedColumns);
			}

			List<LogicalRelationship> relations = dateLogicalTable.getLogicalModel().getLogicalRelationships().stream()
					.filter(relation -> relation.isUsingTable(dateLogicalTable)
							&& relation.getToColumn().getDefaultLocaleName().equals("Date"))
					.collect(Collectors.toList());
			if (relations.size() > 0) {
				// Only the first matching relationship is used, and every column of the table,
				// including the ones just rewritten, is renamed and saved one at a time, e.g. "X"
				// becomes "X(Y)" when the from-column is named "Y".
				dateLogicalTable.getLogicalColumns().forEach(lcolumn -> {
					lcolumn.setDefaultLocaleName(lcolumn.getDefaultLocaleName() + "("
							+ relations.get(0).getFromColumn().getDefaultLocaleName() + ")");
					metaObjectRepository.save(lcolumn);
				});
			}

		}
	}
}
