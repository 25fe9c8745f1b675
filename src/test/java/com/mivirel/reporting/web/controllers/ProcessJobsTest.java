/*
 * Runs background jobs through JobRunSupport's runNow, which returns the finished Process, and
 * checks the results through ProcessController and the repositories. One test follows a security
 * export through search, details, outputs, log and output downloads, and deletion. Others export
 * domains, reports and folders to orb files and import them back, in some cases as a different
 * user. The last runs the report import job without an authority. Every import takes two steps: an
 * upload through importJob that returns a stored file path, then an import job that is given that
 * path in its params.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReport;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientSelection;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransConditionalFormat;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.job.ExportImportMetaObjectJob;
import com.mivirel.reporting.job.ExportSecurityJob;
import com.mivirel.reporting.job.ImportOracleReportsJob;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.ExportImportReportService;
import com.mivirel.reporting.services.UserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BeanPropertyBindingResult;

/** Monitoring processes (E2), ORB export/import of a domain (E6) and the local part of the Oracle EBS import (E7). */
class ProcessJobsTest extends JobRunSupport {

    @Autowired
    private MetaObjectController metaObjectController;
    @Autowired
    private DomainController domainController;
    @Autowired
    private OracleErpController oracleErpController;
    @Autowired
    private MetaObjectRepository metaObjectRepository;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportController reportController;
    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private ExportImportReportService exportImportReportService;
    @Autowired
    private XStreamSerializationServiceImpl xStreamSerializationService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Searches processes by id on page 1 with limit 10, passing the search DTO as a nested map. It
     * returns the records entry of the result map, and the unchecked cast expects that entry to be
     * a list of OrbitProcessDetail.
     */
    @SuppressWarnings("unchecked")
    private List<OrbitProcessDetail> searchProcess(Long processId) throws Exception {
        ExtDirectStoreReadRequest request = new ExtDirectStoreReadRequest();
        request.setPage(1);
        request.setLimit(10);
        request.setParams(Map.of("processSearchDTO", Map.of("processId", processId)));
        return (List<OrbitProcessDetail>) processController.getSearchedProcesses(request).get("records");
    }

    @Test
    void aUserFollowsHisProcessDownloadsItsLogAndOutputAndDeletesIt() throws Exception {
        signInAs(ADMIN);
        // The export job runs with jobSecurity set in its params, and runNow returns it already
        // finished.
        Process process = runNow(orbitProcess(ExportSecurityJob.class.getName(), "monitor",
                Map.of("exportSecurityJobParams", Map.of("jobSecurity", true))));
        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        Long id = process.getId();
        // The stored Process says SUCCESS, but the search view reports the same run as Success, so
        // the two spellings differ.
        assertThat(searchProcess(id)).extracting(OrbitProcessDetail::getStatus).containsExactly("Success");
        assertThat(processController.getJobDetails(id).getJobClass()).isEqualTo(ExportSecurityJob.class.getName());
        // Exactly one output is listed, and its path equals the one the Process holds.
        assertThat(processController.getAllProcesseOutputs(id).getRecords()).extracting(ScheduleOutput::getOutputFilePath)
                .containsExactly(process.getOutputFilePath());

        MockHttpServletResponse log = new MockHttpServletResponse();
        processController.monitoringViewLogDownload(id, log);
        // The log file must hold the job's start line.
        assertThat(log.getContentAsString()).contains("Started ExportSecurityJob");
        MockHttpServletResponse output = new MockHttpServletResponse();
        // Called with a null second argument and an empty request, the output download must still
        // return text that includes REPORTRUNJOB.
        processController.monitoringReportFileDownload(id, null, output, new MockHttpServletRequest());
        assertThat(output.getContentAsString()).contains("REPORTRUNJOB");

        // After deleteJob, a search for the same id returns no records.
        processController.deleteJob(id);
        assertThat(searchProcess(id)).isEmpty();
    }

    @Test
    void aDomainIsExportedToAnOrbFileAndImportedBackAsBackgroundJobs() throws Exception {
        signInAs(ADMIN);
        // The nanoTime suffix keeps the domain name unique between runs.
        String name = "e6-domain-" + System.nanoTime();
        MetaObjectDTO dto = new MetaObjectDTO(-1L, name, "exported domain");
        // The DTO carries id -1, and the created domain's id comes back in the result map under
        // objectId.
        ExtDirectFormPostResult saved = metaObjectController.saveDomain(1, null, dto, null, new BeanPropertyBindingResult(dto, "dto"));
        Long domainId = (Long) saved.getResult().get("objectId");
        // exportDomain is called directly first and must return the same domain id.
        assertThat(domainController.exportDomain(domainId).getId()).isEqualTo(domainId);

        OrbitProcess export = orbitProcess(ExportImportMetaObjectJob.class.getName(), "Export",
                Map.of("exportJobParams", Map.of("jobtype", "export", "metaobjectid", domainId)));
        // The metaobject id is set both in the params map and on the OrbitProcess itself.
        export.setMetaobjectId(domainId);
        Process exported = runNow(export);
        assertThat(exported.getStatus()).isEqualTo("SUCCESS");
        // The orb bytes are read before the rename, so the file holds the original name.
        byte[] orb = Files.readAllBytes(Path.of(exported.getOutputFilePath()));

        MetaObjectDTO renamed = new MetaObjectDTO(domainId, name + "-renamed", "exported domain");
        // Renaming after the export makes a replacing import visible, because the default locale
        // name must go back to the exported name.
        metaObjectController.saveDomain(1, null, renamed, null, new BeanPropertyBindingResult(renamed, "dto"));
        ExtDirectFormPostResult upload = processController.importJob(
                new MockMultipartFile("importJobUpload", name + ".orb", "application/octet-stream", orb));
        Process imported = runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "Import",
                Map.of("importJobParams", Map.of("importJobFilePath", upload.getResult().get("importJobFilePath"), "replaceMetaObject", true))));
        assertThat(imported.getStatus()).isEqualTo("SUCCESS");
        assertThat(metaObjectRepository.getOne(domainId).getDefaultLocaleName()).isEqualTo(name);
    }

    /**
     * A report exported from admin's folder and imported by another user goes to a folder of that user's own; while
     * admin's report is there, that import does not replace it.
     */
    @Test
    void aReportImportedByAnotherUserGoesToAFolderOfHisOwn() throws Exception {
        signInAs(ADMIN);
        // ReportOutputFixture saves a grid report as admin. Its object key is kept because the
        // report is found again by key after the import.
        Long reportId = ReportOutputFixture.get(context).saveReport(context, "e6-report-" + System.nanoTime(), "grid");
        String reportKey = metaObjectRepository.getOne(reportId).getObjectKey();
        OrbitProcess export = orbitProcess(ExportImportMetaObjectJob.class.getName(), "Export",
                Map.of("exportJobParams", Map.of("jobtype", "export", "metaobjectid", reportId)));
        export.setMetaobjectId(reportId);
        byte[] orb = Files.readAllBytes(Path.of(runNow(export).getOutputFilePath()));

        User user = TestUsers.activeUser(userService, userRepository, "e6");
        signInAs(user.getLogin());
        ExtDirectFormPostResult upload = processController.importJob(
                new MockMultipartFile("importJobUpload", "report.orb", "application/octet-stream", orb));
        Map<String, Object> importParams = Map.of("importJobParams",
                Map.of("importJobFilePath", upload.getResult().get("importJobFilePath"), "replaceMetaObject", true));
        // The first import by the other user fails while admin's report still exists, even with
        // replaceMetaObject true, and the report's folder is still not one created by that user.
        assertThat(runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "Import", importParams)).getStatus()).isEqualTo("FAILURE");
        assertThat(((Report) metaObjectRepository.getOne(reportId)).getFolder().getCreatedBy()).isNotEqualTo(user.getId());
        signInAs(ADMIN);
        // Admin deletes the report, so the same uploaded file can now be imported.
        reportController.deleteReport(reportId);

        signInAs(user.getLogin());
        // importParams is reused, so the same uploaded file is imported a second time.
        Process imported = runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "Import", importParams));
        assertThat(imported.getStatus()).isEqualTo("SUCCESS");
        // The report is looked up by object key, since the row with the original id was deleted.
        assertThat(((Report) metaObjectRepository.findByObjectKey(reportKey)).getFolder().getCreatedBy()).isEqualTo(user.getId());
    }

    /**
     * A report whose first column's logical column no longer exists, with a conditional format on that column, is
     * imported without it.
     */
    @Test
    void aReportWhoseLogicalColumnIsGoneIsImported() throws Exception {
        signInAs(ADMIN);
        Long reportId = ReportOutputFixture.get(context).saveReport(context, "e6-gone-" + System.nanoTime(), "grid");
        // convertToTransReport runs inside a transaction opened by TransactionTemplate, and the
        // TransReport it returns is changed afterwards outside that transaction.
        TransReport treport = new TransactionTemplate(transactionManager).execute(s ->
                exportImportReportService.convertToTransReport((Report) metaObjectRepository.getOne(reportId), true));
        // The first column's logical column gets a new object key with a nanoTime suffix, so it
        // matches no existing column.
        treport.getColumns().get(0).getLogicalColumn().setObjectKey("E6_GONE_" + System.nanoTime());
        TransClientSelection formatColumn = new TransClientSelection();
        // The conditional format rule points at the same missing key, so the import has to handle
        // both the column and the rule.
        formatColumn.setLogicalColumnKey(treport.getColumns().get(0).getLogicalColumn().getObjectKey());
        TransConditionalFormat cfrule = new TransConditionalFormat();
        cfrule.setTformatColumn(formatColumn);
        treport.setCfrules(new ArrayList<>(List.of(cfrule)));
        // The report is deleted before the import, so the import must create it from the
        // serialized file.
        reportController.deleteReport(reportId);
        Path xml = Files.createTempDirectory("e6").resolve("report.xml");
        // saveStream writes report.xml, and the upload below reads report.orb from the same
        // directory, so this call with true is what produces that orb file.
        xStreamSerializationService.saveStream(treport, xml.toString(), true);

        ExtDirectFormPostResult upload = processController.importJob(new MockMultipartFile("importJobUpload",
                "report.orb", "application/octet-stream", Files.readAllBytes(xml.resolveSibling("report.orb"))));
        Process imported = runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "Import",
                Map.of("importJobParams", Map.of("importJobFilePath", upload.getResult().get("importJobFilePath"), "replaceMetaObject", true))));
        assertThat(imported.getStatus()).isEqualTo("SUCCESS");
        // After the import, the report is found by its object key.
        assertThat(metaObjectRepository.findByObjectKey(treport.getObjectKey())).isNotNull();
    }

    /** A folder exported by admin and imported by another user becomes folders of that user's own, not admin's. */
    @Test
    void aFolderImportedByAnotherUserBecomesFoldersOfHisOwn() throws Exception {
        signInAs(ADMIN);
        MetaObjectDTO folder = new MetaObjectDTO(-1L, "e6-folder-" + System.nanoTime(), "exported folder");
        // saveFolder with a null parent creates the folder, and its id comes back under objectId.
        // The same call with folderId as parent creates a subfolder under it.
        Long folderId = (Long) metaObjectController.saveFolder(null, 12, folder, new BeanPropertyBindingResult(folder, "f"))
                .getResult().get("objectId");
        MetaObjectDTO subFolder = new MetaObjectDTO(-1L, folder.getName() + "-sub", "exported folder");
        metaObjectController.saveFolder(folderId, 12, subFolder, new BeanPropertyBindingResult(subFolder, "f"));
        OrbitProcess export = orbitProcess(ExportImportMetaObjectJob.class.getName(), "Export",
                Map.of("exportJobParams", Map.of("jobtype", "export", "metaobjectid", folderId)));
        export.setMetaobjectId(folderId);
        // The folder's orb file carries its subfolder too, as the counts after the import show.
        byte[] orb = Files.readAllBytes(Path.of(runNow(export).getOutputFilePath()));

        User user = TestUsers.activeUser(userService, userRepository, "e6");
        signInAs(user.getLogin());
        ExtDirectFormPostResult upload = processController.importJob(
                new MockMultipartFile("importJobUpload", "folder.orb", "application/octet-stream", orb));
        Process imported = runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "Import",
                Map.of("importJobParams", Map.of("importJobFilePath", upload.getResult().get("importJobFilePath"), "replaceMetaObject", true))));
        assertThat(imported.getStatus()).isEqualTo("SUCCESS");
        // The importing user ends up with one root folder that holds one child, matching the
        // exported folder and its subfolder.
        List<INode> roots = metaObjectRepository.getUserRootFolders(user.getId());
        assertThat(roots).hasSize(1);
        assertThat(metaObjectRepository.getUserFolderChildren(((Node) roots.get(0)).getLongId(), user.getId())).hasSize(1);
    }

    @Test
    void theEbsReportImportListsOracleAuthoritiesAndRefusesToRunWithoutOne() throws Exception {
        signInAs(ADMIN);
        // Every listed authority must have auth type OracleErp, and an empty list also satisfies
        // allMatch.
        assertThat(oracleErpController.getOracleErpAuthorities().getRecords()).allMatch(a -> "OracleErp".equals(a.getAuthType()));
        Process process = runNow(orbitProcess(ImportOracleReportsJob.class.getName(), "ebs-import",
                Map.of("importOracleJobParams", Map.of("reports", "[]"))));
        assertThat(process.getStatus()).isEqualTo("FAILURE");
        // The failure reason is checked in the process log file, not in the returned Process.
        assertThat(Files.readString(Path.of(process.getLogFilePath()))).contains("Authorization is required to import oracle report(s)");
    }
}
