/*
 * Routes journal and subledger drill-down requests to a source-specific handler. Each public
 * method first resolves an ICubeSourceData from CubeSourceDataFactory by the cloud data source
 * type. It then passes the connection, DTO list and cube id straight through and returns that
 * handler's map unchanged; nothing is checked or transformed here.
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.cube.CubeSourceDataFactory;
import com.mivirel.reporting.cpm.cube.ICubeSourceData;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.enums.CubeSourceType;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FinanceDrillDownService implements IFinanceDrillDownService {

    @Autowired
    private CubeSourceDataFactory cubeSourceDataFactory;

    @Override
    public Map<String, Object> getJournalDrillDownData(MetaObject sourceDataConnection, List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId, CloudDataSourceType cloudDataSourceType)
            throws FinanceDrillDownException {

        ICubeSourceData cubeSourceData = getCubeSourceData(cloudDataSourceType);

        return cubeSourceData.processJournalDrillDown(sourceDataConnection, journalDrillDownDtoList, cubeId);
    }

    @Override
    public Map<String, Object> getSubLedgerDrillDown(MetaObject sourceDataConnection, List<SubLedgerDrillDownDto> subLedgerDrillDownDtoList, Long cubeId, CloudDataSourceType cloudDataSourceType)
            throws FinanceDrillDownException {
        ICubeSourceData cubeSourceData = getCubeSourceData(cloudDataSourceType);

        return cubeSourceData.processSubLedgerDrillDown(sourceDataConnection, subLedgerDrillDownDtoList, cubeId);
    }

    /**
     * Maps the cloud type to a cube source: FUSION gives FUSIONSOURCE, NETSUITE gives
     * NETSUITESOURCE, and NONE or any other constant gives EBSSOURCE. A null type throws
     * NullPointerException at the switch.
     */
    private ICubeSourceData getCubeSourceData(CloudDataSourceType cloudDataSourceType) {
        // The EBS source is fetched up front as the fallback, so the default branch keeps it; for
        // FUSION and NETSUITE the factory is therefore called twice.
        ICubeSourceData cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.EBSSOURCE);
        switch (cloudDataSourceType) {
        case FUSION:
            cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.FUSIONSOURCE);
            break;
        case NETSUITE:
            cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.NETSUITESOURCE);
            break;
        case NONE:
            cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.EBSSOURCE);
            break;
        default:
            break;
        }
        return cubeSourceData;
    }
}
