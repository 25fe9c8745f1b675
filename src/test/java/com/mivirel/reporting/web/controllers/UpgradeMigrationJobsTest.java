/*
 * Saves reports in the old shape straight through MetaObjectRepository, runs the ReportController
 * migration endpoints, and reads the rows back with stored. Because stored reads from the
 * database, the checks see what each migration wrote, not the objects the test saved. The first
 * test runs the widget, version and calculation-column migrations in that order and checks that
 * each step touches only its own reports. The second test checks how hidden axis titles carry
 * over. The third shows that a user without the maintenance menu is refused before anything is
 * written.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;

/**
 * H2: the one-off migrations bring stored analyses to the 9.2 widget format, mark other reports as
 * version 92 and give repeated calculation expressions one shared calculation column, in the database.
 */
class UpgradeMigrationJobsTest extends OrbitApplicationTest {

    @Autowired
    private ReportController reportController;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    /**
     * Used only by stored, to run a query that rereads the row from the database.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Test
    @SuppressWarnings("unchecked")
    void migratesStoredReportsTo92() throws Exception {
        signInAs(ADMIN);
        Report chart = report("column-stacked");
        // Copying into a HashMap gives the report a mutable widget map instead of the immutable
        // one Map.of returns.
        chart.setWidgetProperties(new HashMap<>(Map.of("hierarchy", true)));
        Long chartId = metaObjectRepository.save(chart).getId();
        Long gridId = metaObjectRepository.save(report("grid")).getId();
        // Both columns get the same expression "[Amount] - [Cost]" (see column), which the
        // calculation migration is expected to fold into one shared CALCULATION column.
        Report calc = report("grid");
        calc.addColumn(column(calc, 0));
        calc.addColumn(column(calc, 1));
        Long calcId = metaObjectRepository.save(calc).getId();

        MockHttpServletResponse response = new MockHttpServletResponse();
        reportController.migrateWidgets(response);
        // migrateWidgets reports its outcome in the response body, which must mention "migrated".
        assertThat(response.getContentAsString()).contains("migrated");
        Report migrated = stored(chartId);
        assertThat(migrated.getProperty("VERSION")).isEqualTo(92);
        // The "column-stacked" type and the hierarchy flag become "stacked" true and
        // "xaxis.categoryDims" "hier". The chart title is taken from the report's default locale
        // name.
        assertThat((Map<String, Object>) migrated.getWidgetProperties())
                .containsEntry("chart.title", migrated.getDefaultLocaleName()).containsEntry("stacked", true)
                .containsEntry("xaxis.categoryDims", "hier");
        // The grid report is not a chart, so the widget migration leaves it without VERSION until
        // modifyVersion sets 92.
        assertThat(stored(gridId).getProperties()).doesNotContainKey("VERSION");

        reportController.modifyVersion(new MockHttpServletResponse());
        assertThat(stored(gridId).getProperty("VERSION")).isEqualTo(92);

        // Afterwards exactly one CALCULATION column must exist, and both original VALUE columns
        // must point at its object key through REF_CALC_COL_KEY.
        reportController.migrateCalculationColumns(new MockHttpServletResponse());
        Report calculated = stored(calcId);
        List<ReportColumn> shared = calculated.getColumns().stream()
                .filter(c -> c.getDimensionType() == DimensionType.CALCULATION).collect(Collectors.toList());
        assertThat(shared).hasSize(1);
        String key = shared.get(0).getObjectKey();
        assertThat(calculated.getColumns()).filteredOn(c -> c.getDimensionType() == DimensionType.VALUE)
                .extracting(c -> c.getProperty("REF_CALC_COL_KEY")).containsExactly(key, key);
    }

    @Test
    @SuppressWarnings("unchecked")
    void migrationKeepsHiddenAxisTitlesHidden() throws Exception {
        signInAs(ADMIN);
        Report chart = report("column-basic");
        // The old flags map to title conditions: true gives "none" and false gives "auto". The old
        // keys themselves must be gone from the migrated map.
        chart.setWidgetProperties(new HashMap<>(Map.of("xTitleHidden", true, "yTitleHidden", false)));
        Long chartId = metaObjectRepository.save(chart).getId();

        reportController.migrateWidgets(new MockHttpServletResponse());

        assertThat((Map<String, Object>) stored(chartId).getWidgetProperties())
                .containsEntry("xaxis.titleCondition", "none").containsEntry("yaxis.titleCondition", "auto")
                .doesNotContainKeys("xTitleHidden", "yTitleHidden");
    }

    @Test
    void aUserWithoutTheMaintenanceMenuCannotRunTheMigrations() throws Exception {
        signInAs(ADMIN);
        // The administrator has to be signed in while TestUsers creates the user. The test then
        // switches to that user, who lacks the maintenance menu.
        signInAs(TestUsers.activeUser(userService, userRepository, "h2").getLogin());
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertThatThrownBy(() -> reportController.migrateWidgets(response)).isInstanceOf(AccessDeniedException.class);
        // The empty body shows the refusal happened before migrateWidgets wrote anything to the
        // response.
        assertThat(response.getContentAsString()).isEmpty();
    }

    private static Report report(String type) {
        Report report = new Report();
        // A random UUID in the name keeps each report distinct from reports saved by other runs or
        // tests.
        report.setDefaultLocaleName("h2-" + type + "-" + UUID.randomUUID());
        report.setReportType(type);
        return report;
    }

    private static ReportColumn column(Report report, int order) {
        ReportColumn column = new ReportColumn(report);
        column.setDefaultLocaleName("Margin " + order);
        column.setDimensionType(DimensionType.VALUE);
        column.setExpression("[Amount] - [Cost]");
        column.setColumnOrder(order);
        return column;
    }

    /** The report as the database holds it, read past the shared cache. */
    private Report stored(Long id) {
        // getSingleResult throws if no report has this id, so a row that is missing fails the test
        // instead of returning null.
        return (Report) entityManager.createQuery("select m from Report m where m.id = :id").setParameter("id", id)
                .setHint(QueryHints.REFRESH, HintValues.TRUE).getSingleResult();
    }
}
