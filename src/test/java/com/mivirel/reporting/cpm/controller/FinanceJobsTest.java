/*
 * End-to-end tests of the finance cube features, driven through the Spring controllers rather than
 * HTTP in all but one case. Before each test the admin is signed in and a fresh in-memory H2 URL
 * is chosen. createCube registers that URL as a data source and builds a cube on it.
 * createCubeWithGlData then writes general-ledger rows straight into the cube's tables over JDBC,
 * looking up the table names from the cube's dimension records. Batch and report jobs are started
 * through ProcessController and polled by runToCompletion. Report output is downloaded and
 * reopened as a workbook, so cell values can be asserted.
 */
package com.mivirel.reporting.cpm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentValueDto;
import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.dto.CubeDimensionDto;
import com.mivirel.reporting.cpm.dto.FinanceApiRequest;
import com.mivirel.reporting.cpm.dto.FinanceApiResponse;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.job.FinanceCubeBatchJob;
import com.mivirel.reporting.cpm.job.FinanceReportRunJob;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.DataSourceController;
import com.mivirel.reporting.web.controllers.ExcelController;
import com.mivirel.reporting.web.controllers.MetaObjectController;
import com.mivirel.reporting.web.controllers.ProcessController;
import com.mivirel.reporting.web.controllers.ReportController;
import com.mivirel.reporting.web.controllers.TestUsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.context.WebApplicationContext;

/**
 * F1-F3: a finance cube whose tables live in a local H2 database, a cube batch loaded from uploaded files by
 * FinanceCubeBatchJob, a finance report run over the cube by FinanceReportRunJob, and the finance add-in's balance
 * queries over cube data the test puts there.
 */
class FinanceJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;
    @Autowired
    private FinanceCubeController cubeController;
    @Autowired
    private FinanceBatchController batchController;
    @Autowired
    private FinanceCubeDataController cubeDataController;
    @Autowired
    private FinanceApiController financeApiController;
    @Autowired
    private FinanceCubeApiController cubeApiController;
    @Autowired
    private ProcessController processController;
    @Autowired
    private MetaObjectController metaObjectController;
    @Autowired
    private ReportController reportController;
    @Autowired
    private FinanceReportController financeReportController;
    @Autowired
    private ExcelController excelController;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private WebApplicationContext context;
    @Autowired
    private FinanceDrillDownApiController drillDownApiController;
    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;

    /**
     * JDBC URL of the current test's H2 database; every data source and direct JDBC insert in the
     * test uses it, so the cube's tables and the test's rows meet in the same database.
     */
    private String url;

    @BeforeEach
    void signIn() {
        signInAs(ADMIN);
        // A random name per test keeps the tests' databases apart within one JVM, and
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows
        // written over one connection are still there when the application opens its own.
        url = "jdbc:h2:mem:cube_" + UUID.randomUUID().toString().replace("-", "") + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * Uploads ledger, period and currency CSVs as a batch, runs FinanceCubeBatchJob over it, then
     * checks the loaded data through the cube data, add-in and batch download endpoints.
     */
    @Test
    void cubeBatchFilesAreLoadedIntoTheCubeByTheBatchJob() throws Exception {
        String cubeName = "cube " + UUID.randomUUID();
        Long cubeId = createCube(cubeName);

        CubeBatchDto batch = new CubeBatchDto();
        batch.setFinanceCubeId(cubeId);
        batch.setBatchName("batch " + UUID.randomUUID());
        batch.setLedgerUpload(csv("ledgers.csv", "LEDGER_ID,NAME,SHORT_NAME,LEDGER_CATEGORY_CODE,COAID,CURRENCY_CODE,"
                + "PERIOD_SET_NAME,PERIOD_TYPE\n1,Vision US,VUS,PRIMARY,101,USD,Accounting,Month\n"));
        batch.setPeriodUpload(csv("periods.csv", "PERIOD_NAME,PERIOD_YEAR,PERIOD_NUM,QUARTER_NUM,PERIOD_SET_NAME,"
                + "PERIOD_TYPE\nJan-24,2024,1,1,Accounting,Month\nFeb-24,2024,2,1,Accounting,Month\n"));
        batch.setCurrencyUpload(csv("currencies.csv", "CURRENCY_CODE\nUSD\nEUR\n"));
        // The batch id comes back in the controller's result map under "batchId"; binding supplies
        // an empty BindingResult, so the form is taken as valid.
        Long batchId = (Long) batchController.saveFinanceBatch(batch, binding(batch)).getResult().get("batchId");
        assertThat(batchId).isNotNull();

        OrbitProcess process = new OrbitProcess();
        process.setJobName("cube-batch-" + batchId);
        process.setJobClass(FinanceCubeBatchJob.class.getName());
        // The batch job reads its cube and batch ids from a map nested under "cubeBatchJobParams".
        process.setJobParams(Map.of("cubeBatchJobParams", Map.of("cubeId", cubeId, "batchId", batchId)));
        runToCompletion(process);

        // The cube was created in this test, so it has exactly one batch, and PROCESSED shows that
        // the job finished and loaded it.
        assertThat(batchController.fetchAllBatches(cubeId).getRecords()).singleElement()
                .satisfies(b -> assertThat(b.getStatus()).isEqualTo("PROCESSED"));
        LedgerDto ledger = cubeDataController.getCubeLedgers(cubeId).getRecords().iterator().next();
        assertThat(ledger.getLedgerName()).isEqualTo("Vision US");
        assertThat(cubeDataController.getLedgerPeriods(cubeId, ledger).getRecords())
                .extracting(PeriodDto::getPeriodName).containsExactlyInAnyOrder("Jan-24", "Feb-24");
        // The two rows are USD and EUR from the currency upload.
        assertThat(cubeDataController.getLedgerCurrencies(cubeId).getRecords()).hasSize(2);

        FinanceApiRequest refreshed = new FinanceApiRequest();
        // The add-in names the cube by its name, not its id, which is why the test kept cubeName.
        refreshed.setPayload(Map.of("financeCube", cubeName, "loadType", "SETUP"));
        ResponseEntity<?> date = financeApiController.getCubeLastRefreshedDate(refreshed, binding(refreshed));
        // The date must start as two digits, two digits and four digits separated by dashes,
        // followed by a space and anything else.
        assertThat(((FinanceApiResponse) date.getBody()).getRecords()).asString().matches("\\d\\d-\\d\\d-\\d{4} .*");

        MockHttpServletResponse file = new MockHttpServletResponse();
        batchController.downloadDimensionFileOfBatch(batchId, "CURRENCIES", file);
        // The CURRENCIES dimension file of the batch downloads byte for byte as it was uploaded.
        assertThat(file.getContentAsString()).isEqualTo("CURRENCY_CODE\nUSD\nEUR\n");
    }

    @Test
    void addInQueriesBalancesAndLedgerSetupOfTheCube() throws Exception {
        Long cubeId = createCubeWithGlData("cube " + UUID.randomUUID());

        // The setup map nests currencies and the ledger, and the ledger in turn carries its
        // periods and segments, all taken from the rows createCubeWithGlData inserted.
        Map<String, Object> setup = cubeApiController.fetchGLSetupInformation(cubeId, 1L);
        assertThat(setup).containsEntry("status", "success");
        @SuppressWarnings("unchecked")
        Map<String, Object> records = (Map<String, Object>) setup.get("records");
        assertThat(records).containsEntry("currencies", List.of("USD"));
        LedgerDto ledger = (LedgerDto) records.get("ledgers");
        assertThat(ledger.getLedgerName()).isEqualTo("Vision US");
        @SuppressWarnings("unchecked")
        Map<String, Object> ledgerData = (Map<String, Object>) ledger.getLedgerData();
        assertThat(ledgerData.get("periods")).asList().extracting("periodName").containsExactly("Jan-24");
        assertThat(ledgerData.get("segments")).asList().extracting("segmentName").containsExactly("Account");

        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(new Object(), "balance");
        // PTD for 1110 in Jan-24 is net debit minus net credit of CCID 11: 100 - 30 = 70.
        Map<String, Object> single = cubeApiController.calculateBalance(balance("EQUALS", false, "1110"), errors, cubeId);
        assertThat(single).containsEntry("status", "success").containsEntry("records", 70.0);
        // a summary value takes its children from the segment hierarchy: 1110 and 1120, not 2000
        Map<String, Object> parent = cubeApiController.calculateBalance(balance("EQUALS", true, "1000"), errors, cubeId);
        // 70 for 1110 plus 50 for 1120 gives 120; the 999 of 2000 stays out.
        assertThat(parent).containsEntry("records", 120.0);

        @SuppressWarnings("unchecked")
        List<BalanceDto> list = (List<BalanceDto>) cubeApiController.calculateBalanceList(
                List.of(balance("EQUALS", false, "1120"), balance("IN", false, "1110", "2000")), cubeId, errors)
                .get("records");
        // Each request gives its own balance: EQUALS 1120 is 50, and IN 1110, 2000 is 70 + 999 =
        // 1069.
        assertThat(list).extracting(BalanceDto::getBalanceValue).containsExactlyInAnyOrder(50.0, 1069.0);

        // The parent is level 0, and the children found by the hierarchy range 1100 to 1199 in
        // value set 7 are level 1.
        assertThat(cubeApiController.fetchSegmentHierarchy(cubeId, 7L, "1000").get("records")).asList()
                .extracting("segmentValue", "lvl").containsExactly(tuple("1000", 0), tuple("1110", 1), tuple("1120", 1));

        // A segment value with an operator but no values is rejected with status "failed" rather
        // than an exception.
        Map<String, Object> invalid = cubeApiController.calculateBalance(balance("EQUALS", false),
                new BeanPropertyBindingResult(new Object(), "balance"), cubeId);
        assertThat(invalid).containsEntry("status", "failed");
    }

    @Test
    void financeReportIsSavedAndRunIntoAnExcelOutput() throws Exception {
        Long cubeId = createCubeWithGlData("cube " + UUID.randomUUID());
        Workbook template = new Workbook();
        template.getWorksheets().get(0).getRange("A1").setValue("Cash");
        template.getWorksheets().get(0).getRange("B1").setFormula("=_XLL.GLSENSE_GETBALANCE(\"+\",\"Vision US\","
                + "\"Jan-24\",\"PTD\",\"USD\",\"N\",\"A\",\"\",\"1110\")");
        Long reportId = saveFinanceReport(cubeId, template, null);
        // The stored template file name is the original file name of the upload built by
        // saveFinanceReport.
        assertThat(reportController.getFinanceReport(reportId).getTemplateFileName()).isEqualTo("pl.xlsx");
        // The report is linked only to the cube it was saved with.
        assertThat(financeReportController.getReportCubes(reportId).getRecords()).extracting(FinanceCubeDto::getId)
                .containsExactly(cubeId);
        assertThat(financeReportController.getFinanceReportTemplate(reportId).getWorkbook().sheets).isNotEmpty();

        // B1 asks for PTD of account 1110 in Jan-24 for ledger "Vision US", so after the run it
        // holds 70 (100 - 30).
        assertThat(runReportIntoExcel(reportId, cubeId, "Jan-24").getRange("B1").getValue()).isEqualTo(70.0);
    }

    /**
     * An id of 0 is handled as a new cube: it is saved and then shows up in the signed-in user's
     * cube list.
     */
    @Test
    void cubeFormWithIdZeroCreatesANewCube() throws Exception {
        FinanceCubeDto cube = new FinanceCubeDto();
        cube.setId(0L);
        cube.setName("cube " + UUID.randomUUID());
        cube.setDataSourceId(saveDataSource(url));
        Long cubeId = (Long) cubeController.saveFinanceCube(cube, binding(cube)).getResult().get("cubeId");
        assertThat(cubeController.findAllByLoggedInUser().getRecords()).extracting(FinanceCubeDto::getId).contains(cubeId);
    }

    @Test
    void addInGetsTheFailedMapForABalanceRequestWithoutPeriod() throws Exception {
        Long cubeId = createCubeWithGlData("cube " + UUID.randomUUID());
        // Built on the full web context, so the request passes through JSON binding and the
        // endpoint's mapping just as a client call would.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        BalanceDto noPeriod = balance("EQUALS", false, "1110");
        noPeriod.setPeriodName(null);
        MockHttpServletResponse response = mvc.perform(post("/rest/secure/finance/balance").param("cubeId", cubeId.toString())
                .contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsBytes(noPeriod)))
                .andReturn().getResponse();
        // A missing period is still answered with a JSON body whose status is "failed".
        assertThat(objectMapper.readTree(response.getContentAsString()).path("status").asText()).isEqualTo("failed");
    }

    @Test
    void reportCellTakesTheOffsetPeriodOfItsPeriodCell() throws Exception {
        Long cubeId = createCubeWithGlData("cube " + UUID.randomUUID());
        Map<String, String> t = cubeController.getFinanceCubeDimension(cubeId).getRecords().stream()
                .collect(Collectors.toMap(CubeDimensionDto::getDimensionName, CubeDimensionDto::getDimensionValue));
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            // Adds Feb-24 and a Feb-24 balance of 5 for CCID 11 (account 1110), so reading Feb-24
            // instead of the offset period would give 5 instead of 70.
            st.execute("insert into " + t.get("PERIODS") + " (PERIOD_NAME, PERIOD_YEAR, PERIOD_NUM, QUARTER_NUM,"
                    + " PERIOD_SET_NAME, PERIOD_TYPE) values ('Feb-24', 2024, 2, 1, 'Accounting', 'Month')");
            st.execute("insert into " + t.get("BALANCES") + " (LEDGER_ID, CCID, CURRENCY_CODE, PERIOD_NAME, ACTUAL_FLAG,"
                    + " PERIOD_NET_DR, PERIOD_NET_CR, BEGIN_BALANCE_DR, BEGIN_BALANCE_CR) values"
                    + " (1, 11, 'USD', 'Feb-24', 'A', 5, 0, 0, 0)");
        }
        Workbook template = new Workbook();
        // B1 takes its period from C1: one period before the period the report runs for
        template.getWorksheets().get(0).getRange("B1").setFormula("=_XLL.GLSENSE_GETBALANCE(\"+\",\"Vision US\","
                + "$C$1,\"PTD\",\"USD\",\"N\",\"A\",\"\",\"1110\")");
        template.getWorksheets().get(0).getRange("C1").setFormula("=_XLL.GLSENSE_GETPERIOD(\"Feb-24\",-1)");
        Long reportId = saveFinanceReport(cubeId, template, null);
        // The report runs for Feb-24, and C1 yields the period one before it, Jan-24, so B1 holds
        // Jan-24's 70 and not Feb-24's 5.
        assertThat(runReportIntoExcel(reportId, cubeId, "Feb-24").getRange("B1").getValue()).isEqualTo(70.0);
    }

    @Test
    void summaryAndExcludeFiltersAndIncompleteRequestsGiveTheirBalances() throws Exception {
        Long cubeId = createCubeWithGlData("cube " + UUID.randomUUID());
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(new Object(), "balance");

        // two parent values in one IN: 1000 takes its children 1110 and 1120, 1999 has none
        assertThat(cubeApiController.calculateBalance(balance("IN", true, "1000", "1999"), errors, cubeId))
                .containsEntry("records", 120.0);
        // a list whose balance only excludes a value takes every other value: 1110 and 1120
        @SuppressWarnings("unchecked")
        List<BalanceDto> list = (List<BalanceDto>) cubeApiController.calculateBalanceList(
                List.of(balance("NOTEQUALS", false, "2000")), cubeId, errors).get("records");
        // The one balance in the list is 70 + 50 = 120, with 2000's 999 excluded.
        assertThat(list).extracting(BalanceDto::getBalanceValue).containsExactly(120.0);

        BalanceDto noSegments = balance("EQUALS", false, "1110");
        noSegments.setSegments(null);
        // With the segment list set to null the balance request fails instead of summing over all
        // accounts.
        assertThat(cubeApiController.calculateBalance(noSegments, new BeanPropertyBindingResult(noSegments, "balance"),
                cubeId)).containsEntry("status", "failed");
    }

    @Test
    void cubeMovedToAnotherDataSourceTakesTheNewSourceConnection() throws Exception {
        Long cubeId = createCube("cube " + UUID.randomUUID());
        Long dsId = saveDataSource("jdbc:h2:mem:cube_" + UUID.randomUUID().toString().replace("-", "") + ";DB_CLOSE_DELAY=-1");

        FinanceCubeDto cube = cubeController.loadFinanceCube(cubeId);
        cube.setDataSourceId(dsId);
        // Both ids are set to the new source, and the reload below checks that each was saved as
        // given.
        cube.setSourceConnectionId(dsId);
        assertThat(cubeController.saveFinanceCube(cube, binding(cube)).getResult()).containsEntry("success", true);
        assertThat(cubeController.loadFinanceCube(cubeId)).extracting(FinanceCubeDto::getDataSourceId,
                FinanceCubeDto::getSourceConnectionId).containsExactly(dsId, dsId);
    }

    @Test
    void protectedFinanceReportTakesANewPasswordWithoutANewTemplate() throws Exception {
        Long reportId = saveFinanceReport(createCube("cube " + UUID.randomUUID()), new Workbook(), "first");

        FinanceReportDTO update = reportController.getFinanceReport(reportId);
        update.setTemplateFileContents(null);
        update.setPassword("second");
        // The saved report comes back in the result map under "finaceReport", the same key
        // saveFinanceReport reads.
        assertThat(reportController.saveFinanceReport(update, "[]", binding(update)).getResult())
                .containsKey("finaceReport");
        assertThat(reportController.getFinanceReport(reportId).getPassword()).isEqualTo("second");
    }

    @Test
    void zippedBatchFileWithDotsInItsNameIsUnzippedAndLoaded() throws Exception {
        Long cubeId = createCube("cube " + UUID.randomUUID());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so the bytes are complete before
        // toByteArray is called.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("currencies.csv"));
            out.write("CURRENCY_CODE\nUSD\nEUR\n".getBytes());
        }
        CubeBatchDto batch = new CubeBatchDto();
        batch.setFinanceCubeId(cubeId);
        batch.setBatchName("batch " + UUID.randomUUID());
        batch.setCurrencyUpload(new MockMultipartFile("currencies.2024.zip", "currencies.2024.zip", "application/zip",
                zip.toByteArray()));
        Long batchId = (Long) batchController.saveFinanceBatch(batch, binding(batch)).getResult().get("batchId");

        OrbitProcess process = new OrbitProcess();
        process.setJobName("cube-batch-" + batchId);
        process.setJobClass(FinanceCubeBatchJob.class.getName());
        process.setJobParams(Map.of("cubeBatchJobParams", Map.of("cubeId", cubeId, "batchId", batchId)));
        runToCompletion(process);

        assertThat(batchController.fetchAllBatches(cubeId).getRecords()).singleElement()
                .satisfies(b -> assertThat(b.getStatus()).isEqualTo("PROCESSED"));
        assertThat(cubeDataController.getLedgerCurrencies(cubeId).getRecords()).hasSize(2);
    }

    /** A cube with one ledger, period, account segment with a parent value, and three balances. */
    private Long createCubeWithGlData(String name) throws Exception {
        // Each dimension record maps a dimension name such as LEDGERS to the cube's table for it;
        // Collectors.toMap throws if a name appears twice.
        Long cubeId = createCube(name);
        Map<String, String> t = cubeController.getFinanceCubeDimension(cubeId).getRecords().stream()
                .collect(Collectors.toMap(CubeDimensionDto::getDimensionName, CubeDimensionDto::getDimensionValue));
        // The inserts use the same URL and credentials as the data source, so they land in the
        // tables the cube created.
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("insert into " + t.get("LEDGERS") + " (LEDGER_ID, NAME, COAID, CURRENCY_CODE, PERIOD_SET_NAME,"
                    + " PERIOD_TYPE) values (1, 'Vision US', 101, 'USD', 'Accounting', 'Month')");
            st.execute("insert into " + t.get("PERIODS") + " (PERIOD_NAME, PERIOD_YEAR, PERIOD_NUM, QUARTER_NUM,"
                    + " PERIOD_SET_NAME, PERIOD_TYPE) values ('Jan-24', 2024, 1, 1, 'Accounting', 'Month')");
            st.execute("insert into " + t.get("CURRENCIES") + " (CURRENCY_CODE) values ('USD')");
            // One segment, Account in SEGMENT1, with value set 7, which balance() and the tests
            // use as segmentValueSetId.
            st.execute("insert into " + t.get("SEGMENTS") + " (COAID, SEGMENT_NAME, APPLICATION_COLUMN_NAME,"
                    + " SEGMENT_VALUE_SET_ID, DISPLAY_SIZE, SEGMENT_DELIMITER, SEGMENT_NUMBER)"
                    + " values (101, 'Account', 'SEGMENT1', 7, 4, '-', '1')");
            // 1000 is a summary value with no balance of its own; 1110 and 1120 are postable
            // children.
            st.execute("insert into " + t.get("SEGMENTVALUES") + " (SEGMENT_VALUE, DESCRIPTION, SUMMARY_FLAG, ENABLED_FLAG,"
                    + " SEGMENT_VALUE_SET_ID) values ('1000', 'Assets', 'Y', 'Y', 7), ('1110', 'Cash', 'N', 'Y', 7),"
                    + " ('1120', 'Bank', 'N', 'Y', 7)");
            // Range 1100 to 1199 under parent 1000 makes 1110 and 1120 its children and leaves
            // 2000 out.
            st.execute("insert into " + t.get("SEGMENTVALHIERS") + " (SEGMENT_VALUE_SET_ID, PARENT_SEGMENT_VALUE,"
                    + " CHILD_SEGMENT_VALUE_LOW, CHILD_SEGMENT_VALUE_HIGH, RANGE_ATTRIBUTE) values (7, '1000', '1100', '1199', 'C')");
            // The code combinations link CCID 11 to 1110, 12 to 1120 and 13 to 2000, all under
            // chart 101.
            st.execute("insert into " + t.get("CODECOMBINATIONS") + " (CCID, COAID, SEGMENT1) values (11, 101, '1110'),"
                    + " (12, 101, '1120'), (13, 101, '2000')");
            // The Jan-24 PTD values work out to 70 (100 - 30) for 1110, 50 for 1120 and 999 for
            // 2000, the figures the balance tests expect.
            st.execute("insert into " + t.get("BALANCES") + " (LEDGER_ID, CCID, CURRENCY_CODE, PERIOD_NAME, ACTUAL_FLAG,"
                    + " PERIOD_NET_DR, PERIOD_NET_CR, BEGIN_BALANCE_DR, BEGIN_BALANCE_CR) values"
                    + " (1, 11, 'USD', 'Jan-24', 'A', 100, 30, 0, 0), (1, 12, 'USD', 'Jan-24', 'A', 50, 0, 0, 0),"
                    + " (1, 13, 'USD', 'Jan-24', 'A', 999, 0, 0, 0)");
        }

        return cubeId;
    }

    /**
     * Registers an H2 data source at the given URL under a unique local name and returns its id
     * from the result key "dataSourceId". The user and password are the same ones the tests' own
     * JDBC connections use.
     */
    private Long saveDataSource(String jdbcUrl) throws Exception {
        SqlDataSourceDTO ds = new SqlDataSourceDTO();
        ds.setLocalName("cubedb " + UUID.randomUUID());
        ds.setDialectType("H2");
        ds.setDriverClassName("org.h2.Driver");
        ds.setJdbcUrl(jdbcUrl);
        ds.setUsername("sa");
        ds.setPassword("");
        return (Long) dataSourceController.saveDataSource(ds, "{}", binding(ds)).getResult().get("dataSourceId");
    }

    /**
     * Every cube gets its own data source record, though all of them in a test point at the same
     * url.
     */
    private Long createCube(String name) throws Exception {
        Long dsId = saveDataSource(url);

        FinanceCubeDto cube = new FinanceCubeDto();
        cube.setName(name);
        cube.setDescription("general ledger");
        cube.setDataSourceId(dsId);
        Long cubeId = (Long) cubeController.saveFinanceCube(cube, binding(cube)).getResult().get("cubeId");
        // Saving the cube must have created its dimension tables, including LEDGERS, BALANCES and
        // CODECOMBINATIONS, and no dimension whose name starts with ST.
        assertThat(cubeController.getFinanceCubeDimension(cubeId).getRecords()).extracting(CubeDimensionDto::getDimensionName)
                .contains("LEDGERS", "BALANCES", "CODECOMBINATIONS").noneMatch(n -> n.startsWith("ST"));
        // The new cube is visible to the signed-in user, so later calls scoped to that user can
        // find it.
        assertThat(cubeController.findAllByLoggedInUser().getRecords()).extracting(FinanceCubeDto::getId).contains(cubeId);
        return cubeId;
    }

    /** Saves a finance report over the cube in a new folder, with the workbook as its template. */
    private Long saveFinanceReport(Long cubeId, Workbook template, String password) throws Exception {
        // The template is sent as real XLSX bytes, the same format an uploaded file would have.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        template.save(xlsx, SaveFileFormat.Xlsx);
        MetaObjectDTO folder = new MetaObjectDTO();
        // The folder's id is -1 before saving; the saved folder's id comes back under "objectId".
        folder.setId(-1L);
        folder.setName("finance " + UUID.randomUUID());
        Long folderId = (Long) metaObjectController.saveFolder(null, 12, folder, binding(folder)).getResult().get("objectId");
        FinanceReportDTO report = new FinanceReportDTO();
        report.setName("P&L " + UUID.randomUUID());
        report.setFolderId(folderId);
        report.setCubes(List.of(cubeId));
        // A null password leaves the report unprotected; only
        // protectedFinanceReportTakesANewPasswordWithoutANewTemplate passes one.
        report.setPassword(password);
        report.setTemplateFileContents(new MockMultipartFile("templateFileContents", "pl.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx.toByteArray()));
        return ((FinanceReportDTO) reportController.saveFinanceReport(report, "[]", binding(report))
                .getResult().get("finaceReport")).getId();
    }

    /** Runs the report for the period by FinanceReportRunJob into an XLSX output and reads back its first sheet. */
    private IWorksheet runReportIntoExcel(Long reportId, Long cubeId, String period) throws Exception {
        OrbitProcess process = new OrbitProcess();
        process.setJobName("finance-report-" + reportId);
        process.setJobClass(FinanceReportRunJob.class.getName());
        process.setReportId(reportId);
        // as the client sends them: JSON numbers arrive as Integers
        List<Map<String, Object>> params = objectMapper.readValue("[{\"value\":" + cubeId + "},{\"value\":[1]},"
                + "{\"value\":\"" + period + "\"},{\"value\":\"USD\"},{\"value\":null},{\"value\":false},{\"value\":false}]",
                new TypeReference<List<Map<String, Object>>>() { });
        process.setJobParams(Map.of("reportParams", params));
        ScheduleOutput output = new ScheduleOutput();
        output.setOutputType("XLSX");
        // With an empty delivery list the output is only stored, which is enough for
        // downloadFinanceReportOutput to read it.
        output.setDeliveries(List.of());
        process.setOutputs(List.of(output));
        Long outputId = processService.getAllProcesseOutputs(runToCompletion(process)).get(0).getProcessId();

        MockHttpServletResponse download = new MockHttpServletResponse();
        excelController.downloadFinanceReportOutput(outputId, download);
        Workbook result = new Workbook();
        result.open(new ByteArrayInputStream(download.getContentAsByteArray()), OpenFileFormat.Xlsm);
        return result.getWorksheets().get("Sheet1");
    }

    /**
     * Starts the process at once and polls every 200 ms until its status is "success" or 60
     * seconds have passed. It returns the id either way, so a job that fails or hangs shows up in
     * the caller's assertions, not here.
     */
    private Long runToCompletion(OrbitProcess process) throws Exception {
        ScheduleInfo now = new ScheduleInfo();
        now.setRunImmediately(true);
        process.setScheduleInfo(now);
        // executeJob returns a list of process ids; the first one is the process just started.
        Long processId = processController.executeJob(process, new MockHttpServletRequest()).get(0);
        long until = System.currentTimeMillis() + 60000;
        while (!"success".equals(processController.processCompletePolling(processId))
                && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        return processId;
    }

    /**
     * Builds a PTD actual balance request for ledger 1, chart 101, Jan-24 and USD. Its single
     * segment, number 1 in value set 7, has one value filter with the given operator, summary flag
     * and values. List.of throws on a null value, while passing no values gives an empty list.
     */
    private static BalanceDto balance(String operator, boolean summary, Object... values) {
        BalanceSegmentValueDto value = new BalanceSegmentValueDto();
        value.setOperator(operator);
        value.setSummaryEnabled(summary);
        value.setValues(List.of(values));
        BalanceSegmentDto segment = new BalanceSegmentDto();
        segment.setSegmentNumber(1L);
        segment.setSegmentValueSetId(7L);
        segment.setSegmentValues(List.of(value));
        BalanceDto balance = new BalanceDto();
        balance.setLedgerIdList(List.of(1L));
        balance.setCoaid(101L);
        balance.setPeriodName("Jan-24");
        balance.setCurrencyCode("USD");
        balance.setActualFlag("A");
        balance.setBalanceType("PTD");
        balance.setSegments(List.of(segment));
        return balance;
    }

    private static MockMultipartFile csv(String name, String content) {
        // The file name is used both as the form field name and as the original file name, and the
        // content goes in as the platform's default encoding of the string.
        return new MockMultipartFile(name, name, "text/csv", content.getBytes());
    }

    /**
     * A fresh BindingResult with no errors, so controllers that check it go on as if validation
     * passed.
     */
    private static BeanPropertyBindingResult binding(Object target) {
        return new BeanPropertyBindingResult(target, "form");
    }

    /**
     * The owner of a drilldown process can read its output, while a user without roles gets
     * "failed" with records "default".
     */
    @Test
    void drilldownOutputOfAProcessIsReadByItsOwnerOnly() throws Exception {
        // an admin's drilldown process with the JSON output file a drilldown job writes
        Long processId = processService.createOrbitProcess(null, OrbitProcessType.BEGIN, null, null);
        Process process = processService.findProcess(processId);
        // The output file is placed under home() and named after the process id, and the path is
        // saved on the process before the file is written.
        process.setOutputFilePath(home().resolve(processId + ".txt").toString());
        processService.saveOrbitProcess(process);
        Files.writeString(Path.of(process.getOutputFilePath()), "[{\"LEDGER_ID\":1}]");
        assertThat(drillDownApiController.getDrilldownData(processId)).containsEntry("status", "success");

        // another user, whose roles do not grant the all-processes permission
        User other = TestUsers.activeUser(userService, userRepository, "drill");
        // Clearing the roles removes any permission the new user got by default, so only ownership
        // could grant access.
        other.setRoles(new HashSet<>());
        signInAs(userRepository.save(other).getLogin());
        assertThat(drillDownApiController.getDrilldownData(processId)).containsEntry("status", "failed")
                .containsEntry("records", "default");
    }
}
