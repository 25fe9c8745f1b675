/*
 * Builds a complete reporting setup the first time get is called and hands the same instance to
 * every later caller. The constructor runs a fixed chain in which each step needs the id returned
 * by the one before. It makes a named in-memory H2 database, then a data source pointing at it, a
 * domain, a physical model, the imported ORDERS_D table, a business object, a folder and finally
 * the report. The category's logical column ids are collected into a map while the constructor
 * runs. query and saveReport build new query models from that map, so they work only after
 * construction has finished.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * One customer H2 database (ORDERS_D: ID, REGION, AMOUNT; kept open for the run) registered as a JDBC data source,
 * modelled into a domain and business object, and a grid report on it saved in a folder (REGION, AMOUNT, filtered by
 * the report parameter "region"), all made by admin through the program's own controllers. Made once per test run;
 * the jobs that open, run, export or search reports use it.
 */
final class ReportOutputFixture {

    /**
     * Set only by get, and stays null until a constructor call completes; a constructor that
     * throws leaves it null, so the next call starts over with a new name.
     */
    private static ReportOutputFixture instance;

    /**
     * "out_" plus the first 12 hex digits of a random UUID with its dashes removed, 16 characters
     * in all. It names the H2 database and schema, the data source and the domain, and prefixes
     * the other objects, so each fixture's names differ from those of earlier ones.
     */
    final String name = "out_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final Long businessObjectId;
    final Long reportId;
    private final Long categoryId;
    private final Long folderId;
    /**
     * Maps a physical target column name such as "REGION" to its logical column id; filled inside
     * the constructor's second transaction and read by selection, which gets null for any name not
     * present.
     */
    private final Map<String, Long> columns = new HashMap<>();
    @SuppressWarnings("unused")
    private final Connection keepOpen;

    /** Call with admin signed in. */
    static synchronized ReportOutputFixture get(ApplicationContext ctx) throws Exception {
        if (instance == null) {
            instance = new ReportOutputFixture(ctx);
        }
        return instance;
    }

    private ReportOutputFixture(ApplicationContext ctx) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, for the life of the VM, so the registered data source can open its own
        // connections to it later.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        keepOpen = DriverManager.getConnection(url, "sa", "");
        try (Statement st = keepOpen.createStatement()) {
            // the table list takes the schema as catalog too, and H2's catalog is the database name
            st.execute("create schema " + name + "; set schema " + name);
            st.execute("create table ORDERS_D (ID int primary key, REGION varchar(20), AMOUNT decimal(10,2))");
            // Three rows: North twice (10.50 and 5) and South once (20), so a run filtered on
            // North returns two rows summing to 15.50.
            st.execute("insert into ORDERS_D values (1,'North',10.50),(2,'South',20),(3,'North',5)");
        }
        SqlDataSourceDTO ds = new SqlDataSourceDTO();
        ds.setLocalName(name);
        ds.setDialectType("H2");
        ds.setDriverClassName("org.h2.Driver");
        ds.setJdbcUrl(url);
        ds.setUsername("sa");
        ds.setPassword("");
        // The result map carries the new id under "dataSourceId" and is cast to Long; the binding
        // result is fresh and holds no errors.
        Long dataSourceId = (Long) ctx.getBean(DataSourceController.class)
                .saveDataSource(ds, "{}", new BeanPropertyBindingResult(ds, "ds")).getResult().get("dataSourceId");

        MetaObjectController mo = ctx.getBean(MetaObjectController.class);
        MetaObjectDTO domain = new MetaObjectDTO();
        // The domain, physical model and folder built here all start with id -1, and each save
        // returns the stored id under "objectId".
        domain.setId(-1L);
        domain.setName(name);
        Long domainId = (Long) mo.saveDomain(1, null, domain, null, new BeanPropertyBindingResult(domain, "d"))
                .getResult().get("objectId");
        MetaObjectModelDTO pm = new MetaObjectModelDTO();
        pm.setId(-1L);
        pm.setName(name + " db");
        pm.setDataSourceId(dataSourceId);
        // Ties the physical model to the new data source, so the table listing below reads the H2
        // schema through it.
        Long physicalModelId = (Long) mo.saveSqlPhysicalModel(domainId, 2, pm, new BeanPropertyBindingResult(pm, "p"))
                .getResult().get("objectId");
        // H2 folds the unquoted schema name to upper case, hence the upper-cased name; the
        // "EQUALS" filter on ORDERS_D lists only that table, whose records are copied into a list
        // and imported.
        mo.importTables(physicalModelId, new ArrayList<>(mo.getTables(physicalModelId, name.toUpperCase(), "ORDERS_D",
                "EQUALS", false).getRecords()), List.of());

        MetaObjectRepository repository = ctx.getBean(MetaObjectRepository.class);
        // getOne returns a lazy reference, so the entity and its collections are read inside
        // transactions run by this template.
        TransactionTemplate tx = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
        // Only ORDERS_D was imported, so the first physical table is that one.
        Long tableId = tx.execute(s -> ((SqlPhysicalModel) repository.getOne(physicalModelId)).getPhysicalTables()
                .get(0).getId());
        // The call does not return the new object's id, so the next statement looks it up by
        // taking the first business object listed for the domain.
        mo.createBusinessObjectFromSQLTable(tableId);
        businessObjectId = (Long) ctx.getBean(DomainController.class).findDomainBusinessObjects(domainId)
                .getRecords().iterator().next().getId();
        // Reads the first category of the business object and records each logical column under
        // its SQL target column name; the cast expects every column to be backed by an
        // SqlPhysicalColumn.
        categoryId = tx.execute(s -> {
            Category category = ((Category) repository.getOne(businessObjectId)).getCategories().get(0);
            for (LogicalColumn column : category.getLogicalColumns()) {
                columns.put(((SqlPhysicalColumn) column.getPhysicalColumn()).getTargetColumn(), column.getId());
            }
            return category.getId();
        });

        MetaObjectDTO folder = new MetaObjectDTO();
        folder.setId(-1L);
        folder.setName(name + " folder");
        folderId = (Long) mo.saveFolder(null, 12, folder, new BeanPropertyBindingResult(folder, "f")).getResult()
                .get("objectId");
        // Must come last: saveReport needs folderId and businessObjectId, and query reads
        // categoryId and the filled columns map.
        reportId = saveReport(ctx, name + " report", "grid");
    }

    /** Saves a report of the given type (grid, oper...) on the query model below in the fixture's folder. */
    Long saveReport(ApplicationContext ctx, String reportName, String reportType) throws Exception {
        ClientReport report = new ClientReport(query());
        report.setFolderId(folderId);
        report.setName(reportName);
        report.setDescription(name + " orders by region");
        report.setReportType(reportType);
        report.setBusinessObjectId(businessObjectId);
        // Copied into HashMaps because Map.of maps are immutable, leaving both the properties and
        // the inner "widgetProperties" map open to changes.
        report.setProperties(new HashMap<>(Map.of("widgetProperties", new HashMap<>())));
        return ctx.getBean(ReportController.class).saveReport(report, null, null).getReportId();
    }

    /**
     * Resolves the logical column id from columns by target name. AGGREGATION "NONE" and dimension
     * "ROW" keep each value as a plain row value.
     */
    private ClientSelection selection(String column) {
        ClientSelection selection = new ClientSelection();
        selection.setLogicalColumnId(columns.get(column));
        selection.setCategoryId(categoryId);
        selection.setName(column);
        selection.setAggregation("NONE");
        selection.setDimension("ROW");
        return selection;
    }

    /** The report's query model: REGION and AMOUNT rows where REGION equals the parameter "region" (default North). */
    ClientQueryModel query() {
        ClientQueryModel query = new ClientQueryModel();
        query.setBusinessObjectId(businessObjectId);
        query.getSelections().add(selection("REGION"));
        query.getSelections().add(selection("AMOUNT"));
        ClientConstraint region = new ClientConstraint();
        // The constraint gets a separate REGION selection rather than reusing the one added to the
        // selections list.
        region.setClientSelection(selection("REGION"));
        region.setOperator("EQUALS");
        region.setValueType(3);
        // The parameter name matches the ClientParameter added below, which is what ties the
        // constraint's value to that parameter.
        region.setParameterName("region");
        region.setValue("North");
        query.getConstraints().add(region);
        ClientParameter parameter = new ClientParameter();
        parameter.setName("region");
        parameter.setLabel("Region");
        parameter.setType(DataType.STRING);
        parameter.setComponentType("textfield");
        query.getParameters().add(parameter);
        return query;
    }
}
