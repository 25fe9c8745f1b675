/*
 * Builds a finance report workbook from an Excel template and manages password protection of that
 * template. runFinanceReport loads the report metadata and reads the template bytes through
 * getFinanceTemplateContents. It strips any stored password with unprotectReportTemplate. It then
 * loads the ledger, chart-of-accounts id, segments and periods for the first requested ledger into
 * the job context, before the Excel processor reads the template into balances. The balances are
 * validated together, processed against the cube and written back into the same unprotected
 * template. signReportTemplate reuses the same template lookup and unprotect step to re-save a
 * template with a new password or to remove the old one.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.grapecity.documents.excel.Workbook;
import com.grapecity.documents.excel.XlsxOpenOptions;
import com.grapecity.documents.excel.XlsxSaveOptions;
import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.CPMWorkbook;
import com.mivirel.reporting.cpm.dto.FinanceReportJobContext;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.dto.SegmentsDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.BalanceProcessException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.exception.FinanceReportException;
import com.mivirel.reporting.cpm.helper.ExcelProcessor;
import com.mivirel.reporting.cpm.helper.ReportDataMultiPartFile;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceReportService;
import com.mivirel.reporting.cpm.validator.impl.BalanceValidator;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.NotReadablePropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;

@Service
public class FinanceReportService extends AbstractCpmService implements IFinanceReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinanceReportService.class);

    @Autowired
    public MetaObjectRepository metaObjectRepository;

    @Autowired
    public FinanceCubeRepository financeCubeRepository;

    @Autowired
    public ExcelProcessor excelProcessor;

    @Autowired
    public FinanceCubeDataService financeCubeDataService;

    @Autowired
    private BalanceValidator balanceValidator;

    @Autowired
    private ReportingProperties reportingProperties;

    /**
     * Key in the report properties whose value, when present, is the template file as a byte
     * array; it takes precedence over the file on disk.
     */
    private static final String TEMPLATE = "template";


    @Override
    public Workbook runFinanceReport(FinanceReportJobContext jobContext) throws FinanceReportException {
        LOGGER.info("Begins finance report run service");

        Long coaid = null;

        List<LedgerDto> ledgerDtoList = null;

        List<SegmentsDto> segmentList = null;

        List<BalanceDto> processedBalList = null;

        List<PeriodDto> periodList = null;

        // The cast assumes the meta object stored under the report id is a Report; any other type
        // raises ClassCastException here.
        Report report = (Report) metaObjectRepository.getOne(jobContext.getReportId());

        // A null result covers a null report, a missing template file and a read error; all of
        // them end in the same exception as an empty array.
        byte[] file = getFinanceTemplateContents(report);
        if (file == null || file.length == 0) {
            throw new FinanceReportException("Finance report template is empty !!!");
        }
        // The stored password is removed before any processing, so every later step, including
        // output generation at the end, works on an unprotected copy; a blank or absent password
        // leaves the bytes as they are.
        file = unprotectReportTemplate(file, (String) report.getProperties().get("password"));
        if (file == null) {
            throw new FinanceReportException("Error while unprotecting finance report template");
        }
        FinanceCube financeCube = financeCubeRepository.getOne(jobContext.getCubeId());

        try {
            // Only the first ledger id drives the chart-of-accounts, segment and period lookups;
            // an empty ledger id list throws IndexOutOfBoundsException here, which this method
            // does not catch.
            Long firstLedger = jobContext.getLedgerIdList().get(0).longValue();
            ledgerDtoList = financeCubeDataService.fetchCubeLedgerByLedgerId(financeCube, firstLedger);
            if (CollectionUtils.isEmpty(ledgerDtoList)) {
                throw new FinanceReportException("No ledger information exist for the ledger " + firstLedger + " in Cube : " + jobContext.getCubeId());
            }
            // The chart-of-accounts id comes from the first ledger record returned and is the key
            // for the segment lookup that follows.
            coaid = Long.valueOf(ledgerDtoList.get(0).getCoaid()).longValue();

            segmentList = financeCubeDataService.fetchCubeSegments(financeCube, coaid);
            if (CollectionUtils.isEmpty(segmentList)) {
                throw new FinanceReportException("No segments exists for the ledgerId : " + firstLedger + " in cube : " + jobContext.getCubeId());
            }
            // Periods are looked up from the ledger record itself, not from the ledger id.
            periodList = financeCubeDataService.fetchLedgerPeriods(financeCube, ledgerDtoList.get(0));
            if (CollectionUtils.isEmpty(periodList)) {
                throw new FinanceReportException("No periods exists for the ledgerId : " + firstLedger + " in cube : " + jobContext.getCubeId());
            }
            // These setters must run before processExcelToDto below, which receives the same job
            // context; the ledger list covers the whole cube, not only the first ledger.
            List<LedgerDto> cubeLedgers = financeCubeDataService.fetchCubeLedgers(financeCube);
            jobContext.setCubeLedgers(cubeLedgers);
            jobContext.setCoaid(coaid);
            jobContext.setPeriodList(periodList);
            jobContext.setSegmentList(segmentList);
        } catch (FinanceCubeDataException e) {
            throw new FinanceReportException("Error while fetching ledger information for the cube", e);
        }


        //Extract excel sheets to the DTO
        LOGGER.info("Processing excel to Dto");
        // The unprotected template bytes are read into a workbook DTO, which is kept for the final
        // output step.
        CPMWorkbook cpmWorkbook = excelProcessor.processExcelToDto(file, jobContext);

        //Convert balances in the excel to list of balance objects to be processed.
        LOGGER.info("Converting excel dto to JSON");
        List<BalanceDto> balanceList = excelProcessor.convertExcelDtoToBalList(cpmWorkbook, jobContext);
        LOGGER.info("Balance count to be processed : {}", (balanceList != null) ? balanceList.size() : 0);
        if (CollectionUtils.isEmpty(balanceList)) {
            throw new FinanceReportException("No balances available to process !!!");
        }
        // Validate the balances to be processed
        BindException errors = new BindException(BalanceDto.class, "BalanceDto");
        try {
            balanceList.stream().forEach(balance -> balanceValidator.validate(balance, errors));
        } catch (NotReadablePropertyException e) {
            throw new FinanceReportException(e.getMessage());
        }
        if (errors.hasErrors()) {
            // For example, two balances that each lack a period name give two ObjectError strings,
            // joined with a comma into one exception message.
            String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString).collect(Collectors.joining(","));
            throw new FinanceReportException(validationErrors);
        }
        LOGGER.info("Balances validated successfully!!!!!");
        try {
            // processBalances returns a map whose "records" entry is read as the processed balance
            // list; a missing entry leaves the list null, which the log line below reports as 0.
            Map<String, Object> result = financeCubeDataService.processBalances(jobContext.getCubeId(), balanceList);
            processedBalList = (List<BalanceDto>) result.get("records");
        } catch (BalanceProcessException e) {
            throw new FinanceReportException(e.getMessage());
        }
        LOGGER.info("Balances processed : {}", (processedBalList != null) ? processedBalList.size() : 0);
        // The output is written over the same unprotected template bytes, together with the
        // processed balances and the DTO read earlier.
        Workbook workbook = excelProcessor.generateFinanceReportOutput(file, jobContext, processedBalList, cpmWorkbook);
        LOGGER.info("generated output !!!");
        return workbook;
    }

    /**
     * Returns the template bytes for a report, or null when the report is null, the file does not
     * exist or reading it fails.
     */
    public byte[] getFinanceTemplateContents(Report report) {
        byte[] fileContents = null;
        if (report != null && report.getProperties().get(TEMPLATE) != null) {
            fileContents = (byte[]) report.getProperties().get(TEMPLATE);
        } else if (report != null) {
            // The location is concatenated directly with the id, so it must end with a path
            // separator; for example, location /data/cpm/ and id 42 give /data/cpm/42.xlsx.
            String financeFilePath = reportingProperties.getCPMRepositoryLocation() + report.getId() + ".xlsx";
            LOGGER.debug("finance template file path : {}", financeFilePath);
            File financeFile = new File(financeFilePath);
            if (!financeFile.exists()) {
                LOGGER.error("finance template do not exist in the path : {}", financeFilePath);
                return fileContents;
            }
            try {
                fileContents = Files.readAllBytes(financeFile.toPath());
            } catch (IOException e) {
                LOGGER.error("Error while getting finance report  template :", e);
            }

        }
        return fileContents;
    }

    /**
     * A null or blank password returns the input unchanged. Otherwise the workbook is opened with
     * the password and saved again without one. On IOException null is returned.
     */
    private byte[] unprotectReportTemplate(byte[] reportTemplate, String password) {
        byte[] unprotectTemplate = reportTemplate;
        if (password != null && password.trim().length() > 0) {
            LOGGER.info("unprotecting report template ...");
            try (InputStream inputStream = new ByteArrayInputStream(reportTemplate)) {
                Workbook workbook = new Workbook();
                XlsxOpenOptions options = new XlsxOpenOptions();
                options.setPassword(password);
                workbook.open(inputStream, options);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                workbook.save(byteArrayOutputStream);
                unprotectTemplate = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                LOGGER.error("Error while unprotecting report template", e);
                // Null is the failure signal; both callers check for it and throw
                // FinanceReportException.
                unprotectTemplate = null;
            }
        }
        return unprotectTemplate;
    }

    /**
     * Re-saves the report template according to the password in the DTO and stores the result back
     * on the DTO as its template file. When a file is uploaded, its bytes are used and no previous
     * password is applied. Otherwise the stored template, its file name and its stored password
     * are loaded. A non-empty new password protects the template with that password. With no new
     * password but a stored one, protection is removed. With neither, the DTO is left unchanged.
     */
    @Override
    public void signReportTemplate(FinanceReportDTO financeReportDto) throws FinanceReportException {
        byte[] reportBytes = null;
        Report report = null;
        String reportPassword = null;
        String fileName = null;
        try {
            if (financeReportDto.getTemplateFileContents() != null) {
                fileName = financeReportDto.getTemplateFileContents().getOriginalFilename();
            }
            // An upload with an empty original file name is treated as no upload, so the stored
            // template is used.
            if (StringUtils.isEmpty(fileName)) {
                report = (Report) metaObjectRepository.getOne(financeReportDto.getId());
                fileName = (String) report.getProperty("templateFileName");
                reportBytes = getFinanceTemplateContents(report);
                reportPassword = (String) report.getProperties().get("password");
            } else {
                reportBytes = financeReportDto.getTemplateFileContents().getBytes();
            }

            LOGGER.info("report file name : {}", fileName);
            if (StringUtils.isNotEmpty(financeReportDto.getPassword())) {
                LOGGER.info("Begins signing report template with the provided password");
                try (InputStream inputStream = new ByteArrayInputStream(reportBytes)) {
                    Workbook workbook = new Workbook();
                    // Only a stored template can carry a previous password, since reportPassword
                    // is set only on the stored-template branch.
                    if (StringUtils.isNotEmpty(reportPassword)) {
                        XlsxOpenOptions openOptions = new XlsxOpenOptions();
                        openOptions.setPassword(reportPassword);
                        workbook.open(inputStream, openOptions);
                    } else {
                        workbook.open(inputStream);
                    }
                    XlsxSaveOptions options = new XlsxSaveOptions();
                    // Surrounding spaces in the new password are dropped before it is applied.
                    options.setPassword(financeReportDto.getPassword().trim());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    workbook.save(byteArrayOutputStream, options);
                    reportBytes = byteArrayOutputStream.toByteArray();
                    // The re-protected bytes replace the DTO's template file, under the uploaded
                    // or stored file name.
                    ReportDataMultiPartFile repDataFile = new ReportDataMultiPartFile(reportBytes, fileName);
                    financeReportDto.setTemplateFileContents(repDataFile);
                }
            } else if (StringUtils.isNotEmpty(reportPassword)) {
                LOGGER.info("unprotecting report template with the previous password");
                reportBytes = unprotectReportTemplate(reportBytes, reportPassword);
                if (reportBytes == null) {
                    throw new FinanceReportException("Error while unprotecting report template");
                }
                ReportDataMultiPartFile repDataFile = new ReportDataMultiPartFile(reportBytes, fileName);
                financeReportDto.setTemplateFileContents(repDataFile);
            }
        } catch (IOException e) {
            throw new FinanceReportException("Error while signing report template", e);
        }
    }
}
