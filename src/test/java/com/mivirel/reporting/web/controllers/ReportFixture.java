/*
 * Builds the shared fixture for the report tests. It is an H2 in-memory database with a three-row
 * SALES table, which the constructor registers and models through the application's data source,
 * metadata and domain controllers. The constructor ends with the ids of the data source, domain,
 * business object, category and logical columns. Its steps must run in this order, because each
 * saved object's returned id feeds the next call. query, report and saveReport build client report
 * objects from those ids, and excelText turns an exported workbook into one string for assertions.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * A customer H2 database with a SALES table (kept open for the run), registered as a JDBC data source and modelled
 * into a domain with a business object through the program's own data source and metadata services, as the C-job
 * screens do. The report jobs run their reports on it.
 */
final class ReportFixture {

    /**
     * A random 12-character suffix keeps each run's names apart. The same value names the
     * database, the schema, the data source and the domain.
     */
    final String name = "rpt_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final Long dataSourceId;
    final Long domainId;
    final Long businessObjectId;
    final Long categoryId;
    /** Logical column id by physical column name (ID, REGION, AMOUNT). */
    final Map<String, Long> columns = new HashMap<>();
    /**
     * Held so that the in-memory database and its SALES rows stay reachable for the fixture's
     * lifetime, together with DB_CLOSE_DELAY=-1 in the URL.
     */
    @SuppressWarnings("unused")
    private final Connection keepOpen;

    ReportFixture(ApplicationContext ctx) throws Exception {
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        keepOpen = DriverManager.getConnection(url, "sa", "");
        try (Statement st = keepOpen.createStatement()) {
            // the table list asks for the schema as catalog too (H2's catalog is the database name)
            st.execute("create schema " + name + "; set schema " + name);
            st.execute("create table SALES (ID int primary key, REGION varchar(20), AMOUNT decimal(10,2))");
            // Rows 1 and 3 are North and row 2 is South, so an unfiltered query returns three rows
            // and a filter of IN North returns two.
            st.execute("insert into SALES values (1,'North',10.50),(2,'South',20),(3,'North',5)");
        }
        SqlDataSourceDTO ds = new SqlDataSourceDTO();
        ds.setLocalName(name);
        ds.setDialectType("H2");
        ds.setDriverClassName("org.h2.Driver");
        ds.setJdbcUrl(url);
        ds.setUsername("sa");
        ds.setPassword("");
        // The id is read from the "dataSourceId" entry of the save result. The JDBC settings match
        // the connection opened above.
        dataSourceId = (Long) ctx.getBean(DataSourceController.class)
                .saveDataSource(ds, "{}", new BeanPropertyBindingResult(ds, "ds")).getResult().get("dataSourceId");

        MetaObjectController mo = ctx.getBean(MetaObjectController.class);
        MetaObjectDTO domain = new MetaObjectDTO();
        domain.setId(-1L);
        domain.setName(name);
        domainId = (Long) mo.saveDomain(1, null, domain, null, new BeanPropertyBindingResult(domain, "d"))
                .getResult().get("objectId");
        MetaObjectModelDTO pm = new MetaObjectModelDTO();
        pm.setId(-1L);
        pm.setName(name + " db");
        pm.setDataSourceId(dataSourceId);
        Long physicalModelId = (Long) mo.saveSqlPhysicalModel(domainId, 2, pm, new BeanPropertyBindingResult(pm, "p"))
                .getResult().get("objectId");
        // H2 stores the unquoted schema name in upper case, so the lookup passes
        // name.toUpperCase(). The EQUALS search on SALES selects just that table for import.
        mo.importTables(physicalModelId, new ArrayList<>(
                mo.getTables(physicalModelId, name.toUpperCase(), "SALES", "EQUALS", false).getRecords()), List.of());

        MetaObjectRepository repository = ctx.getBean(MetaObjectRepository.class);
        // The repository reads run inside a transaction, so the reference returned by getOne and
        // its lazy collections can be loaded.
        TransactionTemplate tx = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
        // Only SALES was requested for import, so the first physical table of the model is taken
        // to be it.
        Long tableId = tx.execute(s -> ((SqlPhysicalModel) repository.getOne(physicalModelId)).getPhysicalTables()
                .get(0).getId());
        mo.createBusinessObjectFromSQLTable(tableId);
        // The domain is new, so the first business object it lists is taken to be the one just
        // created from SALES.
        businessObjectId = (Long) ctx.getBean(DomainController.class).findDomainBusinessObjects(domainId)
                .getRecords().iterator().next().getId();
        categoryId = tx.execute(s -> {
            Category category = ((Category) repository.getOne(businessObjectId)).getCategories().get(0);
            // Keys each logical column of the first category by its physical target column name,
            // which gives the ID, REGION and AMOUNT keys that query uses.
            for (LogicalColumn column : category.getLogicalColumns()) {
                columns.put(((SqlPhysicalColumn) column.getPhysicalColumn()).getTargetColumn(), column.getId());
            }
            return category.getId();
        });
    }

    /** A query model on the business object selecting the given columns as rows. */
    ClientQueryModel query(String... columnNames) {
        ClientQueryModel query = new ClientQueryModel();
        query.setBusinessObjectId(businessObjectId);
        for (String column : columnNames) {
            ClientSelection selection = new ClientSelection();
            // A name missing from columns puts a null logical column id into the selection.
            selection.setLogicalColumnId(columns.get(column));
            selection.setCategoryId(categoryId);
            selection.setName(column);
            selection.setAggregation("NONE");
            selection.setDimension("ROW");
            query.getSelections().add(selection);
        }
        return query;
    }

    /** Saves a new REGION/AMOUNT table report through the report designer and returns its id. */
    Long saveReport(ReportController controller, String reportName, Long folderId) throws Exception {
        ClientReport report = report(reportName, "REGION", "AMOUNT");
        report.setFolderId(folderId);
        return controller.saveReport(report, null, null).getReportId();
    }

    /** The text of every cell of an Excel workbook. */
    static String excelText(byte[] workbook) throws Exception {
        // Each cell's displayed text is followed by '|', so a row with cells A and B adds "A|B|".
        // Sheets, rows and cells are read in the workbook's iteration order.
        StringBuilder text = new StringBuilder();
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        text.append(formatter.formatCellValue(cell)).append('|');
                    }
                }
            }
        }
        return text.toString();
    }

    /** A new table report (widget "grid") on the business object. */
    ClientReport report(String reportName, String... columnNames) {
        ClientReport report = new ClientReport(query(columnNames));
        report.setName(reportName);
        report.setDescription(reportName);
        // The grid type is set on both the report and its query model.
        report.setReportType("grid");
        report.getClientQueryModel().setReportType("grid");
        report.getProperties().put("widgetProperties", new HashMap<String, Object>());
        report.setBusinessObjectId(businessObjectId);
        return report;
    }
}
