/*
 * Entry contract for drill-down callers. Unlike IFinanceDrillDown, it takes a CloudDataSourceType
 * so the implementation can choose which source handles the request, and both methods declare
 * FinanceDrillDownException. FinanceDrillDownService implements it by delegating to a handler from
 * CubeSourceDataFactory and returning that handler's map unchanged.
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.util.List;
import java.util.Map;

public interface IFinanceDrillDownService {

    public Map<String, Object> getJournalDrillDownData(MetaObject sourceDataConnection, List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId, CloudDataSourceType cloudDataSourceType) throws FinanceDrillDownException;

    public Map<String, Object> getSubLedgerDrillDown(MetaObject sourceDataConnection, List<SubLedgerDrillDownDto> subLedgerDrillDownDtoList, Long cubeId, CloudDataSourceType cloudDataSourceType)
            throws FinanceDrillDownException;

}
