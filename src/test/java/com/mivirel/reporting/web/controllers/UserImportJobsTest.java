/*
 * Runs the user import end to end. filledSample downloads the template from ProcessController and
 * appends one row each to its users, groups and user-group_mapping sheets, and importUserJob
 * uploads the result. executeJob then starts an Import Users process, with the upload result as
 * "importUserJobParams". The process runs on its own, so the test polls its status before checking
 * the imported user's activation, e-mail and single group in the repository.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.job.ImportUsersJob;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * B2: the administrator downloads the ImportUsers.xlsx sample, fills it in, uploads it and runs the Import
 * Users job on it; the job creates and activates the user, creates the group and puts the user in it.
 */
class UserImportJobsTest extends OrbitApplicationTest {

    @Autowired
    private ProcessController processController;

    @Autowired
    private ProcessService processService;

    @Autowired
    private UserRepository userRepository;

    @Test
    void importsUsersAndGroupsFromASpreadsheet() throws Exception {
        signInAs(ADMIN);
        String login = "b2-" + System.nanoTime();
        byte[] sheet = filledSample(login);
        // The upload result is handed unchanged to the job as its parameter; the test itself never
        // reads it.
        ExtDirectFormPostResult upload = processController.importUserJob(
                new MockMultipartFile("userJobUpload", login + ".xlsx", null, sheet), new MockHttpServletRequest());

        OrbitProcess process = new OrbitProcess();
        process.setJobName("Import Users");
        process.setJobClass(ImportUsersJob.class.getName());
        ScheduleInfo scheduleInfo = new ScheduleInfo();
        // runImmediately starts the process now instead of waiting for a schedule, and the
        // notification flag below is switched off for this run.
        scheduleInfo.setRunImmediately(true);
        process.setScheduleInfo(scheduleInfo);
        Map<String, Object> params = new HashMap<>();
        params.put("importUserJobParams", upload.getResult());
        params.put("sendNotification", false);
        process.setJobParams(params);
        // executeJob returns a list of process ids; the first one is the process polled below.
        Long processId = processController.executeJob(process, new MockHttpServletRequest()).get(0);

        String status = null;
        // The loop polls at most 120 times, 250 ms apart, which is about 30 seconds, and stops
        // early on SUCCESS or FAILURE. A job still running after that leaves some other status and
        // fails the assertion.
        for (int i = 0; i < 120 && !"SUCCESS".equals(status) && !"FAILURE".equals(status); i++) {
            Thread.sleep(250);
            status = processService.findProcess(processId).getStatus();
        }
        assertThat(status).isEqualTo("SUCCESS");
        User user = userRepository.findOneByLoginIgnoreCase(login);
        assertThat(user.getActivated()).isTrue();
        assertThat(user.getEmail()).isEqualTo("ivy@example.com");
        // containsExactly shows the user belongs to the imported group and to no other.
        assertThat(user.getGroups()).extracting(Group::getName).containsExactly(login + "-group");
    }

    /** The downloaded ImportUsers.xlsx sample with a user, a group and the user's membership filled in. */
    private byte[] filledSample(String login) throws Exception {
        MockHttpServletResponse download = new MockHttpServletResponse();
        processController.sampleExcelTemplateDownload(download);
        // The downloaded bytes are opened as an XLSX workbook, and both streams are closed when
        // the method returns.
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download.getContentAsByteArray()));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The sheet names must match the template; if a sheet is missing, getSheet returns
            // null and row fails with a NullPointerException.
            row(workbook.getSheet("users"), login, "Ivy", "Import", "ivy@example.com");
            row(workbook.getSheet("groups"), login + "-group", "Imported");
            row(workbook.getSheet("user-group_mapping"), login + "-group", login);
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static void row(Sheet sheet, String... values) {
        // The new row goes just after the last existing row, so the template's header rows stay in
        // place and the cells are filled from column 0.
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        for (int c = 0; c < values.length; c++) {
            row.createCell(c).setCellValue(values[c]);
        }
    }
}
