/*
 * Runs the Export Metadata job for the shared report fixture through the process controller and
 * waits for it to leave RUNNING. It then queries the advanced search controller three times
 * against the fixture: the report by name, the business object by a column, and the reports
 * related to that business object. The job has to run first because the searches read the metadata
 * that the job writes.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.AdvancedSearchDTO;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * D14: after the Export Metadata job has flattened the metadata, the advanced search finds a report by name and the
 * business object by one of its columns, and lists the reports related to the business object.
 */
class AdvancedSearchJobTest extends OrbitApplicationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private AdvancedSearchController controller;
    @Autowired
    private ProcessController processController;

    @Test
    void searchesMetadataAndRelatedReports() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        OrbitProcess refresh = new OrbitProcess();
        refresh.setJobName("Export Metadata " + fixture.name);
        refresh.setJobClass("com.mivirel.reporting.job.ExportMetadataJob");
        refresh.setJobParams(Map.of("extractMetaDataJobParams", true));
        refresh.setScheduleInfo(new ScheduleInfo());
        refresh.getScheduleInfo().setRunImmediately(true);
        // executeJob returns a list of process ids, and the run started here is taken as the first
        // one.
        Long processId = processController.executeJob(refresh, new MockHttpServletRequest()).get(0);
        // Polls every 200 ms until the status is no longer "RUNNING" or 60000 ms have passed,
        // which comes to about 300 polls at most. On timeout the loop just ends, and the asserts
        // below then fail on incomplete metadata.
        for (long until = System.currentTimeMillis() + 60000; "RUNNING".equals(
                processController.processCompletePolling(processId)) && System.currentTimeMillis() < until; ) {
            Thread.sleep(200);
        }
        // A non-null last refresh time shows that the job recorded its run.
        assertThat(controller.getLastRefreshTime()).isNotNull();

        // The search text is the fixture name plus " rep", and exactly one hit is allowed: the
        // fixture report, with widget type "grid".
        assertThat(controller.getAdvSearchResults(fixture.name + " rep", List.of(13)).getRecords())
                .extracting(AdvancedSearchDTO::getId, AdvancedSearchDTO::getWidget_type)
                .containsExactly(tuple(fixture.reportId, "grid"));
        // Other business objects in the shared database may also match "amount", so only the
        // fixture's business object is checked.
        assertThat(controller.getAdvSearchResults("amount", List.of(8)).getRecords())
                .filteredOn(hit -> fixture.businessObjectId.equals(hit.getId()))
                .extracting(AdvancedSearchDTO::getColumns).containsExactly("AMOUNT");

        assertThat(controller.getRelatedReports(fixture.businessObjectId).getRecords())
                .extracting(AdvancedSearchDTO::getId).contains(fixture.reportId);
    }
}
