/*
 * Turns a list of DTOs into export rows. A subclass fills a column map from each DTO, and the
 * profile decides which columns go into each row and in what order. toRow wraps the rows in a new
 * ExportData but sets no header row.
 */
package com.mivirel.reporting.exportfwk.mappers;

import com.mivirel.reporting.exportfwk.model.Column;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportProfile;
import com.mivirel.reporting.exportfwk.model.Row;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public abstract class ExportMapper<T> {
	
	public ExportData toRow(List<T> dtos, ExportProfile profile) {
		ExportData exportData = new ExportData();
		List<Row> rows = getRows(dtos, profile);
		exportData.setRows(rows);
		return exportData;
	}
	
	
	public List<Row> getRows(List<T> dtos, ExportProfile profile) {
		// This one TreeMap is shared by every DTO and keeps its keys sorted. With the DEFAULT
		// profile, TranslationMapper's columns come out as defaultLabel, id, labelKey, labelValue,
		// localeCode, screenName.
		Map<String, Column<?>> columnMap = new TreeMap<>();
		List<Row> rows = dtos.stream().map(dto -> {
			// The map must be filled before each row is built, because getRowBasedOnProfile reads
			// only the map, not the DTO.
			prepareColumnMap(columnMap, dto);
			return getRowBasedOnProfile(columnMap,profile);
		}).collect(Collectors.toList());
		return rows;
	}
	
	protected abstract void prepareColumnMap(Map<String, Column<?>> columnMap, T dto);
	
	protected Row getRowBasedOnProfile(Map<String, Column<?>> columnMap, ExportProfile profile) {
		Row row = new Row();
		if(ExportProfile.ProfileType.DEFAULT == profile.getpType()) {
			columnMap.keySet().stream().forEach(key -> row.addColumnValue(columnMap.get(key)));
		}else {
			// With a CUSTOM profile, columns follow the order of the column codes. Each code adds
			// whatever the map holds for it.
			profile.getColumnCodes().stream().forEach(columnCode -> row.addColumnValue(columnMap.get(columnCode)));
		}
		return row;
	}

}
