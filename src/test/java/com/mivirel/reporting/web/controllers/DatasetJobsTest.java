/*
 * Exercises dataset building end to end in the Spring context that JobRunSupport supplies. Each
 * build test signs in as the administrator, creates a dataset meta object through the meta object
 * controller, attaches SQL or file nodes through the dataset controller, and runs the refresh
 * dataset job to count the rows that land in the dataset. A file node reads a file uploaded
 * earlier under the same name, so each upload must come before its metadata call. The web service
 * tests stay local, using either an in-process HTTP server or a WSDL file written to the home
 * directory. Several names carry System.nanoTime() so that repeated runs get distinct datasets and
 * files.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.dataset.files.FilesController;
import com.mivirel.reporting.dataset.nodes.DataNodeDTO;
import com.mivirel.reporting.dataset.nodes.DatasetRefreshHistoryDTO;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.LogicalModelDTO;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.SoapWsdlDTO;
import com.mivirel.reporting.dto.WebServiceMetadataColumnDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.schedule.constant.JobNameConstants;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.UserService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

class DatasetJobsTest extends JobRunSupport {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    @Autowired
    private DatasetController datasetController;

    @Autowired
    private FilesController filesController;

    @Autowired
    private WebserviceMetadataController webserviceMetadataController;

    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private UserService userService;

    /**
     * C7: a dataset blends a SQL node on the customer H2 database with an uploaded CSV file node, joined on the
     * customer id; its build job stages both nodes and fills the dataset table.
     */
    @Test
    void buildsADatasetFromASqlQueryAndAFile() throws Exception {
        signInAs(ADMIN);
        CustomerDb.ensureStaging(dataSourceController, sqlDataSourceRepository, tenantRepository);
        // The administrator is signed in again after the staging setup, so the default settings
        // below are placed on that signed-in user before any dataset call.
        signInAs(ADMIN);
        // the seeded administrator has no stored settings; a password login defaults them (CustomSecurityHelper)
        SecurityUtils.loggedInUser().setSettings(userService.getDefaultSettings());
        CustomerDb db = new CustomerDb();
        db.register(dataSourceController);
        // The freshly registered data source must appear among the user's JDBC sources, since the
        // SQL node below refers to it.
        assertThat(datasetController.getUserJdbcDataSources().getRecords()).extracting(MetaObjectDTO::getId)
                .contains(db.dataSourceId);

        MetaObjectDTO dataset = CustomerDb.named(db.name + "_dataset");
        // saveDomain reports failure as an "errormsg" entry in its result map and success as the
        // new id under "objectId", which is a Long.
        Map<String, Object> saved = metaObjectController.saveDomain(1, "Y", dataset, null,
                CustomerDb.binding(dataset)).getResult();
        assertThat(saved).doesNotContainKey("errormsg");
        Long datasetId = (Long) saved.get("objectId");

        SqlNode orders = new SqlNode();
        orders.setName("Orders");
        orders.setConnectorType("sql");
        // The node names its data source by the stored object key rather than by the numeric id,
        // so the key is read back from the repository.
        orders.setDataSourceKey(sqlDataSourceRepository.findById(db.dataSourceId).orElseThrow().getObjectKey());
        orders.setSql("select ID, CUSTOMER_ID, AMOUNT from ORDERS");
        orders.setPreviewRowCount(10);
        // getSqlNodeMetadata returns a filled node, and the variable is reassigned because that
        // node carries the columns and preview rows that createSqlNode stores. The preview count
        // of 10 only caps the rows; ORDERS gives 3.
        orders = datasetController.getSqlNodeMetadata(orders);
        assertThat(orders.getPreviewData()).hasSize(3);
        datasetController.createSqlNode(List.of(orders), datasetId);

        String csvName = db.name + "_segments.csv";
        // The CSV has a header and two data rows, so its metadata should report two columns,
        // SEG_CUSTOMER and SEGMENT.
        MultipartFile csv = new MockMultipartFile("files", csvName, "text/csv",
                "SEG_CUSTOMER,SEGMENT\n1,Enterprise\n2,Small business\n".getBytes(StandardCharsets.UTF_8));
        // The upload runs through CustomerDb.inRequest, and an "error" key in its result map would
        // mean the file was not stored.
        assertThat(CustomerDb.inRequest(() -> filesController.uploadFiles(new MultipartFile[] { csv })).getResult())
                .doesNotContainKey("error");
        // Only the connector, type and file name are set; getFileMetadata reads the uploaded file
        // by that name to fill in the columns.
        FileNode segments = new FileNode();
        segments.setConnectorType("file");
        segments.setFileType("CSV");
        segments.setFileName(csvName);
        DataNodeDTO fileMetadata = datasetController.getFileMetadata(List.of(segments)).get(0);
        assertThat(fileMetadata.getDataNode().getColumns()).hasSize(2);
        // The node passed on is the one from the metadata result, cast back to FileNode, because
        // it holds the detected columns.
        datasetController.createFileNodes(List.of((FileNode) fileMetadata.getDataNode()), datasetId);

        LogicalModelDTO model = domainController.getLogicalTablesAndRelationsFromDomain(datasetId);
        // Tables are keyed by their display text; two tables with the same text would make toMap
        // throw IllegalStateException.
        Map<String, LogicalTableDTO> tables = model.getLogicalTables().stream().map(LogicalTableDTO.class::cast)
                .collect(Collectors.toMap(INode::getText, t -> t));
        assertThat(tables).hasSize(2).containsKey("Orders");
        LogicalTableDTO orderTable = tables.get("Orders");
        // The segment table is whichever table is not Orders, so the test does not depend on the
        // name given to the file table.
        LogicalTableDTO segmentTable = tables.values().stream().filter(t -> t != orderTable).findFirst().get();
        // The relationship runs from the Orders CUSTOMER_ID column to the segment file's
        // SEG_CUSTOMER column; physicalColumn resolves both names to physical column ids.
        LogicalRelationshipDTO join = new LogicalRelationshipDTO();
        join.setId("-1");
        join.setText("Orders=>Segments");
        join.setFromTable(orderTable.getLongId());
        join.setToTable(segmentTable.getLongId());
        join.setFromColumn(physicalColumn(orderTable, "CUSTOMER ID"));
        join.setToColumn(physicalColumn(segmentTable, "SEG CUSTOMER"));
        // The call gets every logical table, the one new join, an empty list and three flag
        // strings. The test takes the return value "success" to mean the model was saved.
        assertThat(domainController.saveLogicalModel(model.getLogicalModelId(), new ArrayList<>(tables.values()),
                new ArrayList<>(List.of(join)), new ArrayList<>(), "N", "Y", "N", null)).isEqualTo("success");

        // The build runs the refresh dataset job for this dataset id. Its history must hold only
        // COMPLETED entries, and the dataset must report the same 3 rows the Orders preview
        // showed.
        OrbitProcess build = orbitProcess(JobNameConstants.REFRESH_DATASET_JOB, "c7", Map.of());
        build.setMetaobjectId(datasetId);
        assertThat(runNow(build).getPhase()).isEqualTo("COMPLETED");
        assertThat(datasetController.getBuildProcessStatistics(null, datasetId).getRecords())
                .extracting(DatasetRefreshHistoryDTO::getStatus).containsOnly("COMPLETED");
        assertThat(domainController.getLogicalTablesAndRelationsFromDomain(datasetId).getDataNode().getTotalRows())
                .isEqualTo(3);

        // a REST web service node: Teiid's CXF client needs java.base/java.net opened (surefire argLine)
        HttpServer rates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] json = "{\"items\":[{\"code\":\"EUR\",\"rate\":1.1,\"region\":\"EU\"}]}"
                .getBytes(StandardCharsets.UTF_8);
        // Each request to /rates.json gets a 200 response whose declared length equals the byte
        // count of the fixed JSON, and the exchange is then closed to end the response.
        rates.createContext("/rates.json", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        rates.start();
        try {
            WebserviceMetadataDTO ws = new WebserviceMetadataDTO();
            ws.setUrl("http://127.0.0.1:" + rates.getAddress().getPort() + "/rates.json");
            ws.setMethod("GET");
            ws.setResponseType("JSON");
            // The result node path selects the items array, so the columns come from the keys of
            // its one object: code, rate and region.
            ws.setResultNodePath("/items");
            assertThat(webserviceMetadataController.populateColumns(ws).getColumns())
                    .extracting(WebServiceMetadataColumnDTO::getName)
                    .containsExactlyInAnyOrder("code", "rate", "region");
        } finally {
            // Stopping with a delay of 0 in the finally block frees the port even when the column
            // assertion fails.
            rates.stop(0);
        }
    }

    /** A query dataset is made from SQL when the client leaves out the SQL-based-report flag. */
    @Test
    void createsAQueryDatasetWithoutTheSqlReportFlag() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb();
        db.register(dataSourceController);
        InlineSqlDTO sql = new InlineSqlDTO();
        sql.setDataSourceId(db.dataSourceId);
        sql.setObjectName(db.name + "_orders");
        sql.setSqlQueryString("select ID, AMOUNT from ORDERS");
        // Both trailing arguments are null, so no SQL-based-report flag reaches the controller,
        // which still reports "success".
        assertThat(datasetController.importObjectsUsingSql(sql, null, null).getMessage()).isEqualTo("success");
    }

    /**
     * C7: a SQL node with a parameter and the last refresh date loads, when its dataset is built, the rows its
     * preview shows.
     */
    @Test
    void buildsADatasetFromASqlNodeWithAParameter() throws Exception {
        signInAs(ADMIN);
        CustomerDb.ensureStaging(dataSourceController, sqlDataSourceRepository, tenantRepository);
        signInAs(ADMIN);
        SecurityUtils.loggedInUser().setSettings(userService.getDefaultSettings());
        CustomerDb db = new CustomerDb();
        db.register(dataSourceController);
        MetaObjectDTO dataset = CustomerDb.named(db.name + "_param_dataset");
        Long datasetId = (Long) metaObjectController.saveDomain(1, "Y", dataset, null, CustomerDb.binding(dataset))
                .getResult().get("objectId");
        SqlNode orders = new SqlNode();
        orders.setName("Orders");
        orders.setConnectorType("sql");
        orders.setDataSourceKey(sqlDataSourceRepository.findById(db.dataSourceId).orElseThrow().getObjectKey());
        // The query holds two placeholders, the last refresh date and a named parameter; the
        // parameter map supplies customer as the integer 1.
        orders.setSql("select ID, AMOUNT from ORDERS where ORDER_DATE < ${lastRefreshDate}"
                + " and CUSTOMER_ID = [param:customer]");
        orders.setParams(Map.of("customer", new Parameter("customer", DataType.INTEGER, 1)));
        orders.setPreviewRowCount(10);
        orders = datasetController.getSqlNodeMetadata(orders);
        // The preview returns two rows for customer 1, and buildRows then checks that the build
        // loads the same 2.
        assertThat(orders.getPreviewData()).hasSize(2);
        datasetController.createSqlNode(List.of(orders), datasetId);
        assertThat(buildRows(datasetId, "c7-sql-param")).isEqualTo(2);
    }

    /** C7: a CSV file separated by semicolons is loaded column by column when its dataset is built. */
    @Test
    void buildsADatasetFromASemicolonSeparatedCsv() throws Exception {
        String name = "c7_semicolon_" + System.nanoTime();
        Long datasetId = newDatasetWithFile(name, name + ".csv",
                "SEG_CUSTOMER;SEGMENT\n1;Enterprise\n2;Small business\n".getBytes(StandardCharsets.UTF_8));
        FileNode segments = new FileNode();
        segments.setConnectorType("file");
        segments.setFileType("CSV");
        segments.setFileName(name + ".csv");
        DataNodeDTO fileMetadata = datasetController.getFileMetadata(List.of(segments)).get(0);
        // Two columns show that the semicolon was taken as the separator; splitting on commas
        // would leave the whole header as a single column.
        assertThat(fileMetadata.getDataNode().getColumns()).hasSize(2);
        datasetController.createFileNodes(List.of((FileNode) fileMetadata.getDataNode()), datasetId);
        assertThat(buildRows(datasetId, "c7-semicolon")).isEqualTo(2);
    }

    /** C7: an Excel sheet with an empty row inside its data is previewed and loaded when its dataset is built. */
    @Test
    void buildsADatasetFromAnExcelSheetWithAnEmptyRowAndABooleanColumn() throws Exception {
        String name = "c7_excel_" + System.nanoTime();
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Targets");
            // Index 2 is null, so no sheet row is created there and the data rows sit at sheet
            // rows 1 and 3 with an empty row between them.
            Object[][] rows = { { "REGION", "TARGET", "ACTIVE" }, { "North", 1500, true }, null, { "South", 900, false } };
            // The array index is used as the sheet row number, which keeps the gap. Each cell is
            // written as a number or boolean when the value has that type, and as a string
            // otherwise.
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] != null) {
                    Row row = sheet.createRow(r);
                    row.createCell(0).setCellValue((String) rows[r][0]);
                    if (rows[r][1] instanceof Integer) {
                        row.createCell(1).setCellValue((Integer) rows[r][1]);
                    } else {
                        row.createCell(1).setCellValue((String) rows[r][1]);
                    }
                    if (rows[r][2] instanceof Boolean) {
                        row.createCell(2).setCellValue((Boolean) rows[r][2]);
                    } else {
                        row.createCell(2).setCellValue((String) rows[r][2]);
                    }
                }
            }
            // The workbook is written to the byte stream before the try block closes it.
            workbook.write(xlsx);
        }
        Long datasetId = newDatasetWithFile(name, name + ".xlsx", xlsx.toByteArray());
        FileNode workbookNode = new FileNode();
        workbookNode.setConnectorType("file");
        workbookNode.setFileType("EXCEL");
        workbookNode.setFileName(name + ".xlsx");
        // For an Excel file the metadata result holds the workbook with one child per sheet; the
        // first child is the Targets sheet.
        DataNodeDTO sheetNode = datasetController.getFileMetadata(List.of(workbookNode)).get(0).getChildren().get(0);
        assertThat(sheetNode.getErrorMessage()).isNull();
        assertThat(sheetNode.getDataNode().getColumns()).hasSize(3);
        datasetController.createFileNodes(List.of((FileNode) sheetNode.getDataNode()), datasetId);
        // Only the two filled rows load, so the empty row inside the data is not counted.
        assertThat(buildRows(datasetId, "c7-excel")).isEqualTo(2);
    }

    /**
     * C7, web service node (local part, no service is called): the SOAP service description gives the operations,
     * the endpoint and a request body to start the node from.
     */
    @Test
    void readsASoapServiceDescription() throws Exception {
        signInAs(ADMIN);
        // The WSDL is written to a uniquely named file under the home directory, and the
        // controller reads it from that path.
        Path wsdl = Files.writeString(home().resolve("rates-" + System.nanoTime() + ".wsdl"), WSDL);
        SoapWsdlDTO details = webserviceMetadataController.getWsdlDetails(wsdl.toString());
        // The method list comes from the single GetRate operation, and the endpoint comes from the
        // soap:address of the service port.
        assertThat(details.getMethods()).containsExactly("GetRate");
        assertThat(details.getEndPoint()).isEqualTo("https://rates.example.com/soap");
        // The generated request body must name the operation and its input element, currency.
        assertThat(webserviceMetadataController.getSoapBody(wsdl.toString(), "GetRate")).contains("GetRate",
                "currency");
    }

    /**
     * A document-literal description with one operation, GetRate, whose request element holds a
     * string currency and whose response holds a decimal rate; its endpoint is only read, never
     * called.
     */
    private static final String WSDL = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:tns=\"urn:rates\" targetNamespace=\"urn:rates\">"
            + "<types><xs:schema targetNamespace=\"urn:rates\" elementFormDefault=\"qualified\">"
            + "<xs:element name=\"GetRate\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"currency\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name=\"GetRateResponse\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"rate\" type=\"xs:decimal\"/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema></types>"
            + "<message name=\"GetRateIn\"><part name=\"parameters\" element=\"tns:GetRate\"/></message>"
            + "<message name=\"GetRateOut\"><part name=\"parameters\" element=\"tns:GetRateResponse\"/></message>"
            + "<portType name=\"RatesPort\"><operation name=\"GetRate\"><input message=\"tns:GetRateIn\"/>"
            + "<output message=\"tns:GetRateOut\"/></operation></portType>"
            + "<binding name=\"RatesBinding\" type=\"tns:RatesPort\">"
            + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<operation name=\"GetRate\"><soap:operation soapAction=\"urn:GetRate\"/>"
            + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>"
            + "</binding><service name=\"Rates\"><port name=\"RatesSoap\" binding=\"tns:RatesBinding\">"
            + "<soap:address location=\"https://rates.example.com/soap\"/></port></service></definitions>";

    /** Creates a dataset named as given and uploads the file that its file node is to read. */
    private Long newDatasetWithFile(String name, String fileName, byte[] content) throws Exception {
        signInAs(ADMIN);
        CustomerDb.ensureStaging(dataSourceController, sqlDataSourceRepository, tenantRepository);
        signInAs(ADMIN);
        SecurityUtils.loggedInUser().setSettings(userService.getDefaultSettings());
        MetaObjectDTO dataset = CustomerDb.named(name);
        Long datasetId = (Long) metaObjectController.saveDomain(1, "Y", dataset, null, CustomerDb.binding(dataset))
                .getResult().get("objectId");
        // The file is uploaded after the dataset exists and before the caller asks for its
        // metadata, which finds it by file name.
        MultipartFile file = new MockMultipartFile("files", fileName, "application/octet-stream", content);
        assertThat(CustomerDb.inRequest(() -> filesController.uploadFiles(new MultipartFile[] { file })).getResult())
                .doesNotContainKey("error");
        return datasetId;
    }

    /** Builds the dataset by the refresh dataset job and gives the number of rows the build loaded. */
    private int buildRows(Long datasetId, String jobName) throws Exception {
        // The job name only labels the run; each caller passes its own.
        OrbitProcess build = orbitProcess(JobNameConstants.REFRESH_DATASET_JOB, jobName, Map.of());
        build.setMetaobjectId(datasetId);
        assertThat(runNow(build).getPhase()).isEqualTo("COMPLETED");
        // The count returned is the total that the dataset's data node reports after the build.
        return domainController.getLogicalTablesAndRelationsFromDomain(datasetId).getDataNode().getTotalRows();
    }

    /**
     * Finds the physical column whose name matches once underscores become spaces and case is
     * ignored, so "CUSTOMER ID" matches CUSTOMER_ID. If no column matches, orElseThrow throws
     * NoSuchElementException.
     */
    private Long physicalColumn(LogicalTableDTO table, String name) {
        return domainController.getPhysicalColumns(table.getPhysicalObjectId()).getRecords().stream()
                .filter(c -> name.equalsIgnoreCase(c.getName().replace('_', ' '))).findFirst().orElseThrow().getId();
    }
}
