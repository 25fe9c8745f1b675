/*
 * Spring Validator for SubLedgerDrillDownDto that checks three required inputs and records a field
 * error code for each missing one. All three checks always run, so one pass can report several
 * errors at once.
 */
package com.mivirel.reporting.cpm.validator.impl;

import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class SubLedgerDrillDownValidator implements Validator {
	
	@Override
	public boolean supports(Class<?> clazz) {
		return SubLedgerDrillDownDto.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		SubLedgerDrillDownDto dto = (SubLedgerDrillDownDto) target;
		
		// A whitespace-only name counts as empty, so "  " is rejected just like null.
		if (checkInputString(dto.getSubledgerViewName())) {
			errors.rejectValue("subledgerViewName", "subledgerViewName.empty");
		}
		
		// The list itself must be non-null here, since isEmpty is called on it directly; only an
		// empty list is reported.
		if (dto.getJounalLineNumberList().isEmpty()) {
			errors.rejectValue("journalLineNumberList", "journalLineNumberList.empty");
		}
		
		if (isNull(dto.getJournalHeaderId())) {
			errors.rejectValue("journalHeaderId", "journalHeaderId.empty");
		}
		
	}
	
	private boolean checkInputString(String input) {
		return (input == null || input.trim().length() == 0);
	}
	
	private boolean isNull(Object input) {
		return input == null;
	}

}
