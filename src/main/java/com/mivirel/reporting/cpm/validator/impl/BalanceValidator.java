/*
 * Checks a BalanceDto for the fields needed to process it, as a Spring Validator that adds every
 * problem to the given Errors instead of stopping at the first. Top-level string fields must be
 * non-blank and id fields non-null. Problems with those fields use rejectValue, while segment and
 * segment value problems are added as object-level errors with reject. FinanceReportService runs
 * it on each balance against one BindException.
 */
package com.mivirel.reporting.cpm.validator.impl;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentValueDto;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class BalanceValidator implements Validator {

    public static final Logger LOGGER = LoggerFactory.getLogger(BalanceValidator.class);

    /**
     * Subclasses of BalanceDto are accepted as well.
     */
    @Override
    public boolean supports(Class<?> clazz) {
        return BalanceDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        BalanceDto balanceDto = (BalanceDto) target;

        if (checkInputString(balanceDto.getPeriodName())) {
            errors.rejectValue("periodName", "periodName.empty");
        }
        if (checkInputString(balanceDto.getCurrencyCode())) {
            errors.rejectValue("currencyCode", "currencyCode.empty");
        }
        if (checkInputString(balanceDto.getActualFlag())) {
            errors.rejectValue("actualFlag", "actualFlag.empty");
        }

        if (checkInputString(balanceDto.getBalanceType())) {
            errors.rejectValue("balanceType", "balanceType.empty");
        }
        if (isNull(balanceDto.getLedgerIdList())) {
            errors.rejectValue("ledgerId", "ledgerId.empty");
        }

        if (isNull(balanceDto.getCoaid())) {
            errors.rejectValue("coaid", "coaid.empty");
        }

        // A null or empty segment list adds one object-level error; the loop below then runs zero
        // times.
        if (CollectionUtils.isEmpty(balanceDto.getSegments())) {
            errors.reject("emptysegments", "balance.segments.empty");
        }
        List<BalanceSegmentDto> balSegments = balanceDto.getSegments();
        // emptyIfNull lets a null list fall through without a NullPointerException once the error
        // above has been recorded.
        for (BalanceSegmentDto balSegmentDto : CollectionUtils.emptyIfNull(balSegments)) {
            if (isNull(balSegmentDto.getSegmentNumber())) {
                errors.reject("segmentNumber", "balance.segment.invalid.segmentnumber");
            }
            if (isNull(balSegmentDto.getSegmentValueSetId())) {
                errors.reject("segmentValueSetId", "balance.segment.invalid.segmentValueSetId");
            }

            // A null value list is rejected here and then skipped by emptyIfNull in the inner
            // loop.
            if (isNull(balSegmentDto.getSegmentValues())) {
                errors.reject("segmentValues", "balance.segment.invalid.segmentValues");
            }
            for (BalanceSegmentValueDto balSegValDto : CollectionUtils.emptyIfNull(balSegmentDto.getSegmentValues())) {
                if (isNull(balSegValDto.getSummaryEnabled())) {
                    errors.reject("summaryFlag", "balance.segmentvalue.invalid.summaryFlag");
                }

                if (checkInputString(balSegValDto.getOperator())) {
                    errors.reject("operator", "balance.segmentvalue.invalid.operator");
                }

                if (CollectionUtils.isEmpty(balSegValDto.getValues())) {
                    errors.reject("segmentvalues", "balance.segmentvalue.empty");
                }

                // BETWEEN and NOTBETWEEN need exactly a lower and an upper bound
                if (!checkInputString(balSegValDto.getOperator()) && Arrays.asList("BETWEEN", "NOTBETWEEN").contains(balSegValDto.getOperator())) {
                    // The operator match is exact and case-sensitive. BETWEEN with values 100 and
                    // 199 passes, while one or three values add this error. An empty or null list
                    // adds both this error and the empty-values error.
                    if (!(CollectionUtils.size(balSegValDto.getValues()) == 2)) {
                        errors.reject("betweenValues", "balance.segmentvalue.between.invalid.values");
                    }
                }
            }

        }


    }

    /**
     * True when the string is null or only whitespace, so true means the value is missing.
     */
    private boolean checkInputString(String input) {
        return (input == null || input.trim().length() == 0);
    }

    private boolean isNull(Object input) {
        return (input == null);
    }
}
