/*
 * Checks a JournalDrillDownDto as a Spring Validator. The actual flag, balance type and period
 * name must be non-blank, and the code combination id and ledger id non-null. Each failure is
 * added as a field error, and all five checks always run, so several problems are reported
 * together.
 */
package com.mivirel.reporting.cpm.validator.impl;

import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class JournalDrillDataValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return JournalDrillDownDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        JournalDrillDownDto dto = (JournalDrillDownDto) target;
        if (checkInputString(dto.getActualFlag())) {
            errors.rejectValue("actualFlag", "actualFlag.empty");
        }
        if (checkInputString(dto.getBalanceType())) {
            errors.rejectValue("balanceType", "balanceType.empty");
        }
        if (checkInputString(dto.getPeriodName())) {
            errors.rejectValue("periodName", "periodName.empty");
        }
        if (isNull(dto.getCodeCombinationId())) {
            errors.rejectValue("codeCombinationId", "codeCombinationId.empty");
        }
        if (isNull(dto.getLedgerId())) {
            errors.rejectValue("ledgerId", "ledgerId.empty");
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
