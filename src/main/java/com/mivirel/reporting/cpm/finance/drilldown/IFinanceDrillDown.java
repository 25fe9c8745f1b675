/*
 * Contract for source-specific drill-down: given a data source connection, a list of request DTOs
 * and a cube id, each method returns a result map and declares no checked exceptions.
 * FusionDrillDown fills that map with status, msg and records keys.
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.List;
import java.util.Map;

public interface IFinanceDrillDown {

    Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection, List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId);

    Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection, List<SubLedgerDrillDownDto> subledgerDrillDownDtoList, Long cubeId);

}
