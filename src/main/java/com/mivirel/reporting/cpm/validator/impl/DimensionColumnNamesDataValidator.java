/*
 * Checks uploaded cube dimension data against a fixed column layout for each dimension. The
 * constructor fills a map from dimension name to the expected header names in order.
 * valiateCubeDimensionData compares the first row of the data with that list, then requires at
 * least one data row after it. Any failure is raised as CubeDimensionDataValidationException.
 */
package com.mivirel.reporting.cpm.validator.impl;

import com.mivirel.reporting.cpm.exception.CubeDimensionDataValidationException;
import com.mivirel.reporting.cpm.validator.ICubeDimensionDataValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class DimensionColumnNamesDataValidator implements ICubeDimensionDataValidator {

    /**
     * Maps each dimension name to its expected header names in column order; it is filled once in
     * the constructor and only read afterwards. Keys are exact and case-sensitive, so LEDGERS
     * matches but ledgers finds no entry.
     */
    Map<String, List<String>> dimensionColumnNames = new HashMap<>();

    public DimensionColumnNamesDataValidator() {
        dimensionColumnNames.put("LEDGERS", Arrays.asList("LEDGER_ID", "NAME", "SHORT_NAME", "LEDGER_CATEGORY_CODE", "COAID",
                "CURRENCY_CODE", "PERIOD_SET_NAME", "PERIOD_TYPE"));
        dimensionColumnNames.put("PERIODS", Arrays.asList("PERIOD_NAME", "PERIOD_YEAR",
                "PERIOD_NUM", "QUARTER_NUM", "PERIOD_SET_NAME", "PERIOD_TYPE"));
        dimensionColumnNames.put("BUDGETS", Arrays.asList("BUDGET_NAME", "DESCRIPTION", "BUDGET_TYPE", "LEDGER_ID", "STATUS", "DATE_CLOSED", "LATEST_OPENED_YEAR", "FIRST_VALID_PERIOD_NAME", "LAST_VALID_PERIOD_NAME"));
        dimensionColumnNames.put("CURRENCIES", Arrays.asList("CURRENCY_CODE"));
        dimensionColumnNames.put("ENCUMBRANCES", Arrays.asList("ENCUMBRANCE_TYPE_ID", "ENCUMBRANCE_TYPE", "DESCRIPTION"));
        dimensionColumnNames.put("JOURNALCATEGORIES", Arrays.asList("CATEGORY_NAME", "DESCRIPTION"));
        dimensionColumnNames.put("JOURNALSOURCES", Arrays.asList("SOURCE_NAME", "SOURCE_DESCRIPTION"));
        dimensionColumnNames.put("SEGMENTVALUERULES", Arrays.asList("ROLEID", "SEGMENT_VALUE_SET_ID", "INCLUDE_EXCLUDE_INDICATOR",
                "SEGMENT_VALUE_LOW", "SEGMENT_VALUE_HIGH"));
        dimensionColumnNames.put("ROLELEDGERASS", Arrays.asList("LEDGER_ID", "NAME", "ROLEID"));
        dimensionColumnNames.put("SEGMENTS", Arrays.asList("COAID", "SEGMENT_NAME", "APPLICATION_COLUMN_NAME", "SEGMENT_VALUE_SET_ID",
                "DISPLAY_SIZE", "SECURITY_ENABLED_FLAG", "VALIDATION_TYPE", "DEFAULT_TYPE", "DEFAULT_VALUE",
                "SEGMENT_DELIMITER", "SEGMENT_NUMBER"));
        dimensionColumnNames.put("SEGMENTVALUES", Arrays.asList("SEGMENT_VALUE", "DESCRIPTION", "SUMMARY_FLAG",
                "ENABLED_FLAG", "SEGMENT_VALUE_SET_ID"));
        // Code combinations carry twenty fixed segment columns, SEGMENT1 to SEGMENT20, between
        // COAID and ACCOUNT_TYPE.
        dimensionColumnNames.put("CODECOMBINATIONS", Arrays.asList("CCID", "COAID", "SEGMENT1", "SEGMENT2", "SEGMENT3", "SEGMENT4",
                "SEGMENT5", "SEGMENT6", "SEGMENT7", "SEGMENT8", "SEGMENT9", "SEGMENT10", "SEGMENT11",
                "SEGMENT12", "SEGMENT13", "SEGMENT14", "SEGMENT15", "SEGMENT16", "SEGMENT17", "SEGMENT18",
                "SEGMENT19", "SEGMENT20", "ACCOUNT_TYPE", "ENABLED_FLAG", "SUMMARY_FLAG",
                "DETAIL_BUDGETING_ALLOWED_FLAG", "DETAIL_POSTING_ALLOWED_FLAG"));
        dimensionColumnNames.put("BALANCES", Arrays.asList("LEDGER_ID", "CCID", "CURRENCY_CODE", "PERIOD_NAME", "ACTUAL_FLAG",
                "BUDGET_VERSION_ID", "ENCUMBRANCE_TYPE_ID", "TRANSLATED_FLAG", "PERIOD_TYPE", "PERIOD_YEAR", "PERIOD_NUM",
                "PERIOD_NET_DR", "PERIOD_NET_CR", "QUARTER_TO_DATE_DR", "QUARTER_TO_DATE_CR", "PROJECT_TO_DATE_DR",
                "PROJECT_TO_DATE_CR", "BEGIN_BALANCE_DR", "BEGIN_BALANCE_CR"));
        dimensionColumnNames.put("BUDGETVERSIONS", Arrays.asList("BUDGET_NAME", "DESCRIPTION", "BUDGET_TYPE", "BUDGET_VERSION_ID",
                "VERSION_NUM", "STATUS", "DATE_OPENED", "DATE_ACTIVE", "DATE_ARCHIVED"));
        dimensionColumnNames.put("SEGMENTVALHIERS", Arrays.asList("SEGMENT_VALUE_SET_ID", "PARENT_SEGMENT_VALUE", "CHILD_SEGMENT_VALUE_LOW",
                "CHILD_SEGMENT_VALUE_HIGH", "RANGE_ATTRIBUTE"));
    }

    @Override
    public void valiateCubeDimensionData(String dimensionName, Object dimensionData) throws CubeDimensionDataValidationException {
        // An unknown dimension name yields null and fails the column count check below.
        List<String> dimensionColumns = dimensionColumnNames.get(dimensionName);
        List<String> dataColumns = null;
        // The first row of the dimension data holds the column headers
        if (dimensionData != null && !((List) dimensionData).isEmpty()) {
            dataColumns = ((List<String>) ((List) dimensionData).get(0));
        }

        // The header count must equal the expected count exactly; a missing or empty header row
        // also counts as a wrong number of columns.
        if (dimensionColumns == null || CollectionUtils.isEmpty(dataColumns) || dataColumns.size() != dimensionColumns.size()) {
            throw new CubeDimensionDataValidationException("Invalid number of columns specified in the dimension data for dimension : " + dimensionName);
        }

        // Columns are compared position by position, so their order must follow the specification.
        for (int i = 0; i < dimensionColumns.size(); i++) {
            // A header passes if it equals the expected name or contains it; for example, expected
            // NAME accepts NAME and LEDGER_NAME but rejects LEDGER.
            if (!(dimensionColumns.get(i).equals(dataColumns.get(i)) || dataColumns.get(i).contains(dimensionColumns.get(i)))) {
                throw new CubeDimensionDataValidationException("Dimension data to the confer to the specification. Hence cannot be processed. Please follow the specification to upload the data.");
            }
        }

        // The header checks run first, so a header-only upload with correct columns fails here; a
        // size of 1 means only the header row is present.
        if (((List) dimensionData).size() <= 1) {
            throw new CubeDimensionDataValidationException("Dimension data is empty  for " + dimensionName + " . Atleast one row should be present to process it. Please update the batch ");
        }


    }
}
