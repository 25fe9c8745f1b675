/*
 * Supplies the export columns for translated labels. For each DTO it stores six columns in the
 * shared map, keyed by the ExportConstant translation names. ExportMapper then orders them by key
 * or by profile codes.
 */
package com.mivirel.reporting.exportfwk.mappers;

import com.mivirel.reporting.exportfwk.ExportConstant;
import com.mivirel.reporting.exportfwk.model.Column;
import com.mivirel.reporting.web.dto.TranslatedLabelDTO;

import java.util.Map;

import org.mapstruct.Mapper;
import org.springframework.stereotype.Component;

@Component
@Mapper
public class TranslationMapper extends ExportMapper<TranslatedLabelDTO> {

	@Override
	protected void prepareColumnMap(Map<String, Column<?>> columnMap, TranslatedLabelDTO translatedLabelDTO) {
		// Every call rewrites all six keys. When the row is built, the map therefore holds only
		// the current DTO's values. The id column takes its type from getId, not String.
		columnMap.put(ExportConstant.TRANSLATION_DEFAULT_LABEL, new Column<String>(translatedLabelDTO.getDefaultLabel()));
		columnMap.put(ExportConstant.TRANSLATION_ID, new Column<>(translatedLabelDTO.getId()));
		columnMap.put(ExportConstant.TRANSLATION_LABEL_KEY, new Column<String>(translatedLabelDTO.getLabelKey()));
		columnMap.put(ExportConstant.TRANSLATION_LABEL_VALUE, new Column<String>(translatedLabelDTO.getLabelValue()));
		columnMap.put(ExportConstant.TRANSLATION_LOCALE_CODE, new Column<String>(translatedLabelDTO.getLocaleCode()));
		columnMap.put(ExportConstant.TRANSLATION_SCREEN_NAME, new Column<String>(translatedLabelDTO.getScreenName()));
	}
}
