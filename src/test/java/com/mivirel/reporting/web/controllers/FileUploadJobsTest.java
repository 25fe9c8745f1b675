/*
 * Tests file handling at two levels: importing uploaded files, and the per-user upload folder.
 * Imports first call predictFileMetaData, which guesses column types and sample rows and returns
 * them under the fileMetaData key. That metadata is then fed to importFileData, either into a
 * domain's physical model or, with no model, into a staging dataset. The results are checked
 * through the domain tree, SQL against the customer database, and the data file listings. The
 * folder tests use FilesController and FilesStorageService, and one checks that setting up another
 * user's folder on another thread leaves this thread's listing alone.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dataset.files.FileInfo;
import com.mivirel.reporting.dataset.files.FilesController;
import com.mivirel.reporting.dataset.files.FilesStorageService;
import com.mivirel.reporting.dataset.files.ResponseMessage;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.DataFileDTO;
import com.mivirel.reporting.dto.FileInitialDataDTO;
import com.mivirel.reporting.dto.FileMetaDataDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.domain.metaobjects.business.types.FileImportType;
import com.mivirel.reporting.metadata.util.FileColumn;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.TenantRepository;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

class FileUploadJobsTest extends OrbitApplicationTest {

    /**
     * Header plus three data rows; the TARGET column sums to 1500.5 + 900 + 1200 = 3600.5, the
     * total checked after import.
     */
    private static final String CSV = "REGION,TARGET\nNorth,1500.5\nSouth,900\nEast,1200\n";

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    @Autowired
    private FileUploadController fileUploadController;

    @Autowired
    private DataFileController dataFileController;

    @Autowired
    private FilesController filesController;

    @Autowired
    private FilesStorageService filesStorageService;

    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;

    @Autowired
    private TenantRepository tenantRepository;

    /**
     * C8: a CSV file the user uploads is analysed (columns and types predicted) and imported into the domain's
     * physical model as a new table of the customer database; the data file kept for that table is listed,
     * downloaded and deleted. Without a physical model the file becomes a dataset on the staging data source, whose
     * business object is answered and whose data file is listed.
     */
    @Test
    void importsAnUploadedCsvFileIntoADomain() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);
        FileInitialDataDTO initial = new FileInitialDataDTO();
        initial.setFileType(FileImportType.CSV);
        initial.setName("Targets");
        // The multipart part is named fileUpload, and the predicted metadata is read out of the
        // result map under fileMetaData.
        FileMetaDataDTO metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(csv("fileUpload"),
                initial, CustomerDb.binding(initial)).getResult().get("fileMetaData");
        // REGION is predicted as STRING. TARGET is predicted as DECIMAL because 1500.5 has a
        // fractional part, even though 900 and 1200 are whole.
        assertThat(metaData.getColumnsMetaData()).extracting(FileColumn::getColumnDataType)
                .containsExactly(DataType.STRING, DataType.DECIMAL);
        // Three sample rows are expected: the header line is used for column names, not kept as
        // data.
        assertThat(metaData.getSampleData()).hasSize(3);

        // With a physical model id, the import answers the plain text success.
        assertThat(fileUploadController.importFileData(initial, metaData, db.physicalModelId).getResult())
                .isEqualTo("success");
        // The new table is found in the domain tree by the name set on initial, not by the file
        // name.
        INode table = domainController.getTreeNodes(db.physicalModelId.toString(), db.domainId, 2).stream()
                .filter(n -> "Targets".equals(n.getText())).findFirst().orElseThrow();
        Long tableId = Long.valueOf(((Node) table).getId());
        // The table's properties give, under stt, the database table name used in the SQL below.
        String dbTable = (String) metaObjectController.getProperties(tableId).get("stt");
        // The column shows up as Target although the CSV header is TARGET; its tc property holds
        // the database column name.
        String target = (String) domainController.getPhysicalColumns(tableId).getRecords().stream()
                .filter(c -> "Target".equals(c.getName())).findFirst().orElseThrow().getProperties().get("tc");
        try (Statement st = db.connection().createStatement();
                ResultSet rs = st.executeQuery("select sum(" + target + ") from " + dbTable)) {
            rs.next();
            assertThat(rs.getDouble(1)).isEqualTo(3600.5);
        }

        // A data file for the table is uploaded under the part name file, and must be answered
        // with 200 OK.
        assertThat(dataFileController.uploadFile(csv("file"), tableId.toString(), null).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        DataFileDTO dataFile = dataFileController.getUploadedFilesList(tableId).getRecords().iterator().next();
        MockHttpServletResponse download = new MockHttpServletResponse();
        dataFileController.downloadDatasetFile(dataFile.getId(), download);
        // The download must give back the CSV byte for byte.
        assertThat(download.getContentAsString()).isEqualTo(CSV);
        dataFileController.deleteFile(dataFile.getId());
        // After the delete, the table's list of data files is empty.
        assertThat(dataFileController.getUploadedFilesList(tableId).getRecords()).isEmpty();

        CustomerDb.ensureStaging(dataSourceController, sqlDataSourceRepository, tenantRepository);
        signInAs(ADMIN);
        // Deriving the dataset name and object key from the domain name keeps them distinct from
        // other runs.
        initial.setDatasetName(db.name + "_targets");
        initial.setObjectKey(db.name + "_targets");
        metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(csv("fileUpload"), initial,
                CustomerDb.binding(initial)).getResult().get("fileMetaData");
        // Without a physical model id, the answer is a MetaObjectModelDTO for the new dataset
        // rather than the text success.
        Object answer = fileUploadController.importFileData(initial, metaData, null).getResult();
        assertThat(answer).isInstanceOf(MetaObjectModelDTO.class);
        assertThat(((MetaObjectModelDTO) answer).getDomainKey()).isEqualTo(initial.getObjectKey());
        // The first logical table of the dataset's domain links to the physical object under which
        // its data file was kept.
        LogicalTableDTO staged = (LogicalTableDTO) domainController
                .getLogicalTablesAndRelationsFromDomain(((MetaObjectModelDTO) answer).getDomainId())
                .getLogicalTables().get(0);
        dataFile = dataFileController.getUploadedFilesList(staged.getPhysicalObjectId()).getRecords().iterator().next();
        download = new MockHttpServletResponse();
        dataFileController.downloadDatasetFile(dataFile.getId(), download);
        assertThat(download.getContentAsString()).isEqualTo(CSV);
    }

    /** C8: an imported file keeps a quoted value that holds the delimiter whole, and keeps the times of day. */
    @Test
    void importsQuotedValuesAndTimesOfDay() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);
        FileInitialDataDTO initial = new FileInitialDataDTO();
        initial.setFileType(FileImportType.CSV);
        initial.setName("Visits");
        // The quoted first value holds the delimiter, and the second column holds dates with times
        // of day.
        MockMultipartFile file = new MockMultipartFile("fileUpload", "visits_" + System.nanoTime() + ".csv",
                "text/csv", "REGION,VISITED\n\"North, East\",2024-01-05 10:30\nSouth,2024-02-06 11:45\n"
                        .getBytes(StandardCharsets.UTF_8));
        FileMetaDataDTO metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(file, initial,
                CustomerDb.binding(initial)).getResult().get("fileMetaData");
        assertThat(fileUploadController.importFileData(initial, metaData, db.physicalModelId).getResult())
                .isEqualTo("success");

        INode table = domainController.getTreeNodes(db.physicalModelId.toString(), db.domainId, 2).stream()
                .filter(n -> "Visits".equals(n.getText())).findFirst().orElseThrow();
        Long tableId = Long.valueOf(((Node) table).getId());
        String dbTable = (String) metaObjectController.getProperties(tableId).get("stt");
        // The helper resolves each model column name to its database column name.
        String region = physicalColumn(tableId, "Region");
        String visited = physicalColumn(tableId, "Visited");
        try (Statement st = db.connection().createStatement();
                ResultSet rs = st.executeQuery("select " + visited + " from " + dbTable + " where " + region
                        + " = 'North, East'")) {
            assertThat(rs.next()).isTrue();
            // The minutes must survive the import, not be cut down to the date.
            assertThat(rs.getTimestamp(1).toLocalDateTime()).isEqualTo(LocalDateTime.of(2024, 1, 5, 10, 30));
        }
    }

    /** C8: a file without a header whose first line is blank keeps its first row; times of day are read as such. */
    @Test
    void predictsAHeaderlessFileThatStartsWithABlankLine() throws Exception {
        signInAs(ADMIN);
        FileInitialDataDTO initial = new FileInitialDataDTO();
        initial.setFileType(FileImportType.CSV);
        initial.setName("Visits");
        MockMultipartFile file = new MockMultipartFile("fileUpload", "visits_" + System.nanoTime() + ".csv",
                "text/csv", "\nNorth,2024-01-05 10:30\nSouth,2024-02-06 11:45\n".getBytes(StandardCharsets.UTF_8));
        FileMetaDataDTO metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(file, initial,
                CustomerDb.binding(initial)).getResult().get("fileMetaData");
        // Two sample rows means the blank line was skipped, and the North line was kept as data
        // rather than taken as a header.
        assertThat(metaData.getSampleData()).hasSize(2);
        // Values such as 2024-01-05 10:30 must be predicted as DATETIME, not as a date or a
        // string.
        assertThat(metaData.getColumnsMetaData()).extracting(FileColumn::getColumnDataType)
                .containsExactly(DataType.STRING, DataType.DATETIME);
    }

    /** C8: an Excel sheet with a yes/no column is read whole, also from a zip upload. */
    @Test
    void predictsAnExcelSheetWithABooleanColumn() throws Exception {
        signInAs(ADMIN);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("REGION");
            header.createCell(1).setCellValue("ACTIVE");
            // Row 1 gets North and true, row 2 gets South and false, below the header row 0.
            for (int r = 1; r <= 2; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(r == 1 ? "North" : "South");
                row.createCell(1).setCellValue(r == 1);
            }
            workbook.write(bytes);
        }
        FileInitialDataDTO initial = new FileInitialDataDTO();
        initial.setFileType(FileImportType.EXCEL);
        initial.setName("Regions");
        MockMultipartFile file = new MockMultipartFile("fileUpload", "regions_" + System.nanoTime() + ".xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", bytes.toByteArray());
        FileMetaDataDTO metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(file, initial,
                CustomerDb.binding(initial)).getResult().get("fileMetaData");
        // Boolean cells come back as the strings true and false in the second column, and both
        // data rows are read.
        assertThat(metaData.getSampleData()).extracting(row -> row.get(1)).containsExactly("true", "false");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The zip holds one entry carrying the same workbook bytes.
            out.putNextEntry(new ZipEntry("regions_" + System.nanoTime() + ".xlsx"));
            out.write(bytes.toByteArray());
            out.closeEntry();
        }
        initial.setFileType(FileImportType.ZIP);
        file = new MockMultipartFile("fileUpload", "regions_" + System.nanoTime() + ".zip", "application/zip",
                zip.toByteArray());
        metaData = (FileMetaDataDTO) fileUploadController.predictFileMetaData(file, initial,
                CustomerDb.binding(initial)).getResult().get("fileMetaData");
        // Declared as ZIP, the upload is predicted from its inner entry, so the file type becomes
        // EXCEL.
        assertThat(metaData.getFileType()).isEqualTo(FileImportType.EXCEL);
        assertThat(metaData.getSampleData()).extracting(row -> row.get(1)).containsExactly("true", "false");
    }

    /** C8: the user's own upload folder: upload, list, download and remove a file. */
    @Test
    void keepsTheFilesAUserUploads() throws Exception {
        signInAs(ADMIN);
        MultipartFile file = csv("files");
        String name = file.getOriginalFilename();
        // Success is judged by the result having no error key.
        assertThat(CustomerDb.inRequest(() -> filesController.uploadFiles(new MultipartFile[] { file })).getResult())
                .doesNotContainKey("error");
        // The listing is filtered by the csv extension and must include the uploaded name.
        assertThat(CustomerDb.inRequest(() -> filesController.getUserFiles("csv")).getRecords())
                .extracting(FileInfo::getName).contains(name);
        assertThat(filesController.getFileContents(name).getBody().getInputStream().readAllBytes())
                .isEqualTo(CSV.getBytes(StandardCharsets.UTF_8));
        filesController.removeFile(name);
        assertThat(CustomerDb.inRequest(() -> filesController.getUserFiles("csv")).getRecords())
                .extracting(FileInfo::getName).doesNotContain(name);
    }

    /** C8: a zip whose files sit in a folder and a file without extension are both kept in the upload folder. */
    @Test
    void keepsZippedFoldersAndFilesWithoutExtension() throws Exception {
        signInAs(ADMIN);
        String folder = "data" + System.nanoTime();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry sits inside a folder within the zip.
            out.putNextEntry(new ZipEntry(folder + "/targets.csv"));
            out.write(CSV.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ResponseEntity<ResponseMessage> zipped = CustomerDb.inRequest(() -> filesController.uploadFile(
                new MockMultipartFile("file", folder + ".zip", "application/zip", zip.toByteArray()), null));
        assertThat(zipped.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Only the file is listed, named without its folder prefix.
        assertThat(zipped.getBody().getFiles()).extracting(FileInfo::getName).containsExactly("targets.csv");

        ResponseEntity<ResponseMessage> plain = CustomerDb.inRequest(() -> filesController.uploadFile(
                new MockMultipartFile("file", "notes" + System.nanoTime(), "text/plain",
                        CSV.getBytes(StandardCharsets.UTF_8)), null));
        assertThat(plain.getBody().getFiles()).hasSize(1);
        assertThat(filesController.getFileContents(plain.getBody().getFiles().get(0).getName()).getBody()
                .getInputStream().readAllBytes()).isEqualTo(CSV.getBytes(StandardCharsets.UTF_8));
    }

    /** C8: while another user's request sets up that user's upload folder, a user's listing stays in its own. */
    @Test
    void listsTheOwnFolderWhileAnotherUserSetsUpTheirs(@TempDir Path uploads) throws Exception {
        // USER_1 is given one file before its folder is set up.
        Path mine = Files.createDirectories(uploads.resolve("USER_1"));
        Files.writeString(mine.resolve("targets.csv"), CSV);
        // init is called on this thread first, before the other user's folder is set up.
        filesStorageService.init(mine.toString());
        Thread other = new Thread(() -> filesStorageService.init(uploads.resolve("USER_2").toString()));
        other.start();
        // join waits until the other thread's init has finished before anything is listed.
        other.join();

        // The listing must still come from USER_1 and hold only its one file, so init on another
        // thread must not move this thread's folder.
        assertThat(filesStorageService.loadAll()).containsExactly(mine.resolve("targets.csv"));
    }

    /**
     * Returns the tc property of the named physical column, and throws NoSuchElementException when
     * no column has that name.
     */
    private String physicalColumn(Long tableId, String name) {
        return (String) domainController.getPhysicalColumns(tableId).getRecords().stream()
                .filter(c -> name.equals(c.getName())).findFirst().orElseThrow().getProperties().get("tc");
    }

    /**
     * The time in the file name gives each upload a distinct name, so earlier uploads do not clash
     * with it; the part name is set by the caller.
     */
    private static MockMultipartFile csv(String part) {
        return new MockMultipartFile(part, "targets_" + System.nanoTime() + ".csv", "text/csv",
                CSV.getBytes(StandardCharsets.UTF_8));
    }
}
