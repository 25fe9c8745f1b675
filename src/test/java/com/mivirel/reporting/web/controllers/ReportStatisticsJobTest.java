/*
 * Runs the shared fixture report once through the query handler, then checks that both statistics
 * lists from ReportStatisticsController hold a matching row for it. The report definition comes
 * from ReportController. Its client query model is run with output type "B", and each list's
 * records are filtered down to this report before their fields are compared.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.ReportStatisticsDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** D15: running a saved report records a statistics row, shown in the all-reports list and in the user's own list. */
class ReportStatisticsJobTest extends OrbitApplicationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportController reportController;
    @Autowired
    private QueryResultHandler queryResultHandler;
    @Autowired
    private ReportStatisticsController controller;

    @Test
    @SuppressWarnings("unchecked")
    void showsTheStatisticsOfAReportRun() throws Exception {
        signInAs(ADMIN);
        Long reportId = ReportOutputFixture.get(context).reportId;
        ClientQueryModel query = reportController.getReportDefinition(reportId, new MockHttpServletRequest())
                .getClientQueryModel();
        // Output type "B" is the one the statistics row is expected to record as Browser.
        query.setOutputType("B");
        // A null error means the run went through and should have left a statistics row.
        assertThat(queryResultHandler.getQueryResult(query, new MockHttpSession()).getError()).isNull();

        // Both lists are checked the same way: each is a map with records and totalCount, and both
        // are asked with a null argument.
        for (java.util.Map<String, Object> stats : List.of(controller.getReportStatistics(null),
                controller.getReportStatisticsById(null))) {
            // Other runs of the same report may be listed too, so contains is used: one row must
            // show two rows retrieved, the administrator as runner, Browser output, the Report
            // component and no row restriction.
            assertThat((List<ReportStatisticsDTO>) stats.get("records"))
                    .filteredOn(s -> reportId.equals(s.getReportId()))
                    .extracting(ReportStatisticsDTO::getRowsRetrieved, ReportStatisticsDTO::getRunByName,
                            ReportStatisticsDTO::getOutputType, ReportStatisticsDTO::getComponent,
                            ReportStatisticsDTO::isRowsRestricted)
                    .contains(tuple(2, ADMIN, "Browser", "Report", false));
            assertThat((Long) stats.get("totalCount")).isPositive();
        }
    }
}
