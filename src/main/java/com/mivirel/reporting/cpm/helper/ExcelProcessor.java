/*
 * Converts an uploaded finance-report workbook into per-sheet maps of GL formulas, turns the
 * balance formulas among them into BalanceDto requests, and later builds the output workbook by
 * writing each computed value back over the cell it came from. processExcelToDto scans every sheet
 * except those named "Config…", keeps cells whose formula glSenseFunctions recognises, inlines "$"
 * cell references and forces the period argument of balance formulas to the job period or an
 * offset of it. convertExcelDtoToBalList then splits each balance formula into ledger, period,
 * flag and segment-filter fields, applying an optional segment override from the job context.
 * generateFinanceReportOutput copies a macro template to a temporary file, appends the uploaded
 * sheets, and writes balance, drilldown metadata, period and segment results at the same
 * coordinates. Cell keys are "row,col" offsets from the top-left of each sheet's used range, so
 * reading and writing must both resolve them against that used range.
 */
package com.mivirel.reporting.cpm.helper;

import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.IWorksheets;
import com.grapecity.documents.excel.Visibility;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentValueDto;
import com.mivirel.reporting.cpm.dto.CPMCell;
import com.mivirel.reporting.cpm.dto.CPMWorkbook;
import com.mivirel.reporting.cpm.dto.CPMWorksheet;
import com.mivirel.reporting.cpm.dto.FinanceReportJobContext;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.dto.SegmentValuesDto;
import com.mivirel.reporting.cpm.dto.SegmentsDto;
import com.mivirel.reporting.cpm.enums.BalanceOperator;
import com.mivirel.reporting.cpm.enums.GLSenseFormulaEnum;
import com.mivirel.reporting.cpm.exception.FinanceReportException;
import com.mivirel.reporting.cpm.function.GLSenseFunctions;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.DateUtils;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcelProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelProcessor.class);

    /**
     * Classifies formulas (GL, balance, period, segment) and resolves period offsets, period
     * numbers and segment lookups; every parsing step here defers to it for those decisions.
     */
    @Autowired
    private GLSenseFunctions glSenseFunctions;

    @Autowired
    private ReportingProperties reportingProperties;

    /**
     * Used only by fillReportMetadata, to put a login token into the metadata sheet when drilldown
     * is not authenticated.
     */
    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    /**
     * Prefix that recognised cell formulas begin with; period and segment functions are matched
     * with startsWith(XLL + name), and computeReferences strips exactly this many characters from
     * nested formulas.
     */
    private static final String XLL = "=_XLL.";

    /**
     * Keys of the per-cell maps built by processPeriods and processSegments and read back in
     * generateFinanceReportOutput; ORBMETASHEET is the sheet that receives drilldown metadata and
     * is hidden in the output.
     */
    private static final String PERIOD = "period";
    private static final String SHEETNAME = "sheetName";
    private static final String CELLLOC = "cellLoc";
    private static final String ORBMETASHEET = "OrbitSchMetadata";
    private static final String SEGMENTINFO = "segmentInfo";

    /**
     * Marks where the balance argument list starts; processSheetToBalList slices from just after
     * it to the last ")".
     */
    private static final String GLSENSE_GETBALANCE = "GLSENSE_GETBALANCE(";

    /**
     * Splits on a comma only when an even number of double quotes follows it, i.e. when the comma
     * is outside any quoted argument: a,"b,c",d gives three parts. Callers pass limit -1 so
     * trailing empty arguments keep their positions, e.g. a,, gives three parts, which matters
     * because arguments are read by fixed index.
     */
    private static final String PARAMETER_PARSE_REGEX = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Process finance report excel to DTO, such that it can
     * be processed with db.
     *
     * @param file
     * @return
     */
    public CPMWorkbook processExcelToDto(byte[] file, FinanceReportJobContext jobContext) {

        LOGGER.info("Begins processing excel to DTO");

        // The byte array is wrapped in a stream closed by try-with-resources once the workbook has
        // been loaded.
        try (InputStream inputStream = new ByteArrayInputStream(file)) {
            Workbook workbook = new Workbook();
            workbook.open(inputStream);
            CPMWorkbook cpmWorkbook = new CPMWorkbook();
            cpmWorkbook.sheets = new ArrayList<>();
            IWorksheets worksheets = workbook.getWorksheets();
            worksheets.forEach(worksheet -> {

                // Sheets whose names start with "Config" get no CPMWorksheet, so none of their
                // formulas become balances, periods or segments, though they are still copied into
                // the output workbook.
                if (worksheet.getName().startsWith("Config")) {
                    return;
                }

                CPMWorksheet cpmWorksheet = new CPMWorksheet();
                cpmWorksheet.name = worksheet.getName();
                // The sheet is added before its map is filled; parseExcelCells writes into the
                // same map instance in place.
                cpmWorkbook.sheets.add(cpmWorksheet);

                Map<String, CPMCell> cpmCellMap = new HashMap<>();
                cpmWorksheet.data = cpmCellMap;

                parseExcelCells(worksheet, cpmCellMap, jobContext);

            });

            LOGGER.info("Worksheet size : {}", cpmWorkbook.sheets.size());
            cpmWorkbook.sheets.forEach(sheet -> {
                LOGGER.info("Sheet name : {}", sheet.name);
                // The map size is the count of recognised GL formulas only, since other cells get
                // no entry.
                LOGGER.info("Formula size in sheet : {}", sheet.data.size());
            });

            LOGGER.info("Ends processing excel to DTO");

            return cpmWorkbook;

        } catch (IOException e) {
            // Only the message is logged and null is returned; convertExcelDtoToBalList answers a
            // null workbook with an empty balance list.
            LOGGER.error("Error while processing excel file to Dto : {}", e.getMessage());
        }

        return null;

    }




    /**
     * This function replaces indirect functions and
     * replaces glsense period functions in the balance parameters.
     *
     * @param formula
     * @param jobContext
     * @return
     */
    private String parsePeriodInBalance(String formula, FinanceReportJobContext jobContext) {
        // Takes the text between the first "(" and the last ")", resolves indirect functions,
        // splits it into arguments and strips their quotes. Requires at least three arguments,
        // since index 2 is the period.
        String processedFormula;
        //Process getbalance parameters
        int offIndex = 0;
        final List<PeriodDto> periodList = jobContext.getPeriodList();
        String paramsText = formula.substring(formula.indexOf("(") + 1, formula.lastIndexOf(")"));
        String computedFormula = CpmHelper.replaceIndirectFunction(paramsText);
        String[] parameters = computedFormula.split(PARAMETER_PARSE_REGEX, -1);

        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = replaceQuotes(parameters[i]);
        }

        // Default is the job period, so any literal period written in the formula is overwritten;
        // only a GETPERIOD call keeps its own offset.
        String periodName = jobContext.getPeriod();

        // The offset is the number between the first comma and the first ")" inside the period
        // argument, e.g. a call ending in ",-2)" gives offIndex -2, applied to the job period
        // rather than the period named in the call; a non-integer there throws
        // NumberFormatException.
        if (parameters[2].contains(GLSenseFormulaEnum.GETPERIOD.value())) {
            //replace
            offIndex = Integer.parseInt(parameters[2].substring(parameters[2].indexOf(",") + 1, parameters[2].indexOf(")")));
            periodName = glSenseFunctions.getOffsetPeriodName(periodName, offIndex, periodList);
        }

        //finally one more replacement to remove enclosing quotes
        parameters[2] = replaceQuotes(periodName);

        // Every argument is re-quoted, and the original argument text (before indirect
        // replacement) is swapped for the rebuilt list, so the formula keeps its function name and
        // prefix while its arguments become uniformly quoted literals.
        String computedParams = joinedBalanceParamStr(parameters);
        processedFormula = formula.replace(paramsText, computedParams);

        return processedFormula;

    }

    /**
     * Removes every double quote, including any inside the value, not only enclosing ones.
     */
    private String replaceQuotes(String input){
        return input.replace("\"", "");
    }

    /**
     * Wraps each element in quotes and joins with commas: [1, L1, P1] becomes "1","L1","P1"; an
     * empty array yields a single pair of quotes.
     */
    private String joinedBalanceParamStr(String[] input) {

        return "\"" + String.join("\",\"", input) + "\"";

    }

    /**
     * Parse the excel cell and populate cpmCall
     * for each formula
     *
     * @param sheet           : Excel worksheet
     * @param cpmCellMap : Hash map for cpm cell
     * @param jobContext : FR job context
     */
    private void parseExcelCells(IWorksheet sheet, Map<String, CPMCell> cpmCellMap,
                                 FinanceReportJobContext jobContext) {

        // A null used range leaves both counts at zero, so the sheet contributes no cells.
        IRange usedRange = sheet.getUsedRange();
        int rowsCount = usedRange != null ? usedRange.getRows().getCount() : 0;
        int columnCount = usedRange != null ? usedRange.getColumns().getCount() : 0;

        // Row and column indexes are offsets within the used range, not sheet coordinates: if the
        // used range starts at B3, key "0,0" refers to B3.
        for (int i = 0; i < rowsCount; i++) {

            parseExcelCellRow(columnCount, usedRange, i, sheet, cpmCellMap, jobContext);

        }
    }

    /**
     * Walks one row of the used range and stores each recognised GL formula under the key "i,j";
     * cells without a formula or with a non-GL formula get no entry.
     */
    private void parseExcelCellRow(int columnCount, IRange usedRange, int i, IWorksheet sheet, Map<String, CPMCell> cpmCellMap, FinanceReportJobContext jobContext) {
        String cpmFormula = null;
        for (int j = 0; j < columnCount; j++) {
            CPMCell cpmCell = new CPMCell();
            IRange iRange = usedRange.get(i, j);
            if (iRange.getHasFormula() && Boolean.TRUE.equals(glSenseFunctions.isGLSenseFormula(iRange.getFormula()))) {
                cpmFormula = iRange.getFormula();
                // A "$" is taken as a sign that some argument is an absolute cell address;
                // computeReferences replaces those arguments with the referenced cell's value or
                // nested formula text.
                if (cpmFormula.contains("$")) {
                    //compute references.
                    cpmFormula = computeReferences(cpmFormula, sheet);
                }
                // Runs after reference resolution so a period supplied through a referenced cell
                // is also replaced by the job period or its offset.
                if (Boolean.TRUE.equals(glSenseFunctions.isGLSenseBalanceFormula(cpmFormula))) {
                    cpmFormula = parsePeriodInBalance(cpmFormula, jobContext);
                }
                cpmCell.value = cpmFormula;
                // The key format "row,col" (e.g. "4,2") is parsed back with split(",") when values
                // are written to the output workbook.
                cpmCellMap.put(i + "," + j, cpmCell);
            }
        }
    }

    /**
     * Parse the cpm cell to populate parameters
     * in the balance dto
     *
     * @param parameters: function parameters list
     * @param balanceDto: balance dto
     * @param jobParams : FR job context
     */
    private void parseCPMCell(String[] parameters, BalanceDto balanceDto, FinanceReportJobContext jobParams) {

        // parameters[1] is the ledger name; an empty name produces the single id -1 instead of a
        // lookup.
        if (parameters[1].isEmpty()) {
            List<Long> ledgerIdList = new ArrayList<>();
            ledgerIdList.add(-1L);
            balanceDto.setLedgerIdList(ledgerIdList);

        } else {

            // Matches cube ledgers by exact name and uses the first match's id; with no match the
            // id stays 0.
            List<LedgerDto> fLedger = jobParams.getCubeLedgers().stream().filter(cLedger -> cLedger.getLedgerName().equals(parameters[1])).collect(Collectors.toList());
            long paramLedgerId = 0l;
            if (CollectionUtils.isNotEmpty(fLedger)) {
                paramLedgerId = fLedger.get(0).getLedgerId();
            }

            // When the resolved id belongs to the job's ledgers, the balance gets the whole job
            // ledger list rather than only that ledger: job ledgers [10, 20] and id 20 give [10,
            // 20], while id 30 gives [30] and an unknown name gives [0].
            boolean isLedgerFound = isLedgerFound(jobParams, paramLedgerId);
            if (isLedgerFound) {
                balanceDto.setLedgerIdList(jobParams.getLedgerIdList());
            } else {
                List<Long> ledList = new ArrayList<>();
                ledList.add(paramLedgerId);
                balanceDto.setLedgerIdList(ledList);
            }
        }
    }

    /**
     * Checks every job ledger entry without stopping at the first match; entries are compared as
     * long when they are Long, otherwise on their int values, so an Integer 5 matches 5L.
     */
    private boolean isLedgerFound(FinanceReportJobContext jobParams, long paramLedgerId) {
        boolean isLedgerFound = false;
        for (int i = 0; i < jobParams.getLedgerIdList().size(); i++) {

            if (jobParams.getLedgerIdList().get(i) instanceof Long) {
                if ((Long) jobParams.getLedgerIdList().get(i) == paramLedgerId) {
                    isLedgerFound = true;
                }
            } else {
                if (((Number) jobParams.getLedgerIdList().get(i)).intValue() == Long.valueOf(paramLedgerId).intValue()) {
                    isLedgerFound = true;
                }
            }

        }
        return isLedgerFound;
    }

    /**
     * Process single worksheet to populate balance dto list.
     *
     * @param cpmWorksheet : current worksheet
     * @param jobParams    : job context
     * @param balanceList  : balance dto list
     * @param lowSegList   : Segment override low
     * @param highSegList  : Segment override high
     */
    private void processSheetToBalList(CPMWorksheet cpmWorksheet, FinanceReportJobContext jobParams,
                                       List<BalanceDto> balanceList, String[] lowSegList,
                                       String[] highSegList) {

        List<SegmentsDto> segmentList = jobParams.getSegmentList();

        // Iterates a HashMap, so balances are appended in hash order of the cell keys, not in
        // sheet order.
        for (Map.Entry<String, CPMCell> entry : cpmWorksheet.data.entrySet()) {

            String cellLoc = entry.getKey();
            CPMCell cpmCell = entry.getValue();
            BalanceDto balanceDto = new BalanceDto();

            balanceDto.setExcelSheet(cpmWorksheet.name);
            balanceDto.setExcelCell(cellLoc);

            String formula = (String) cpmCell.value;

            // Period and segment formulas are skipped here and left in the map for processPeriods
            // and processSegments.
            if (Boolean.FALSE.equals(glSenseFunctions.isGLSenseBalanceFormula(formula))) {
                continue;
            } else {
                balanceDto.setInputFormula(formula);
            }

            // The formula here is the one rewritten by parsePeriodInBalance, so its arguments are
            // already quoted and its period already resolved.
            int startIndex = formula.indexOf(GLSENSE_GETBALANCE) + GLSENSE_GETBALANCE.length();
            int endIndex = formula.lastIndexOf(")");

            formula = balanceDto.getInputFormula().substring(startIndex, endIndex);
            formula = CpmHelper.replaceIndirectFunction(formula);
            // Argument layout read below: 0 sign, 1 ledger name, 2 period, 3 balance type, 5
            // translated flag, 6 actual flag, 7 budget or encumbrance name, 8 onward segments
            // 1..n; index 4 is not read because currency comes from the job context. At least
            // eight arguments are required.
            String[] parameters = formula.split(PARAMETER_PARSE_REGEX, -1);

            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = replaceQuotes(parameters[i]);
            }

            balanceDto.setCellSign(parameters[0]);
            parseCPMCell(parameters, balanceDto, jobParams);
            balanceDto.setPeriodName(parameters[2]);
            balanceDto.setBalanceType(parameters[3]);
            balanceDto.setCurrencyCode(jobParams.getCurrency());
            balanceDto.setTranslatedFlag(parameters[5]);
            balanceDto.setActualFlag(parameters[6]);

            balanceDto.setCoaid(jobParams.getCoaid());

            // Actual flag "B" stores argument 7 as the budget name and "E" as the encumbrance
            // name; any other flag leaves both unset.
            if (parameters[6] != null && "B".equals(parameters[6])) {

                balanceDto.setBudgetName(parameters[7]);

            } else if (parameters[6] != null && "E".equals(parameters[6])) {

                balanceDto.setEncumbranceName(parameters[7]);

            }

            // Segment filters are built per balance from arguments 8 onward plus any segment
            // override.
            List<BalanceSegmentDto> segmentDtoList = new ArrayList<>();
            processBalanceSegments(segmentDtoList, parameters, lowSegList, highSegList, segmentList);

            balanceDto.setSegments(segmentDtoList);
            balanceList.add(balanceDto);

        }
    }

    /**
     * Process balance segments from the getbalance parameters
     * and populate it in the DTO.
     *
     * @param segmentDtoList : segments from parameters
     * @param parameters : getbalance parameters
     * @param lowSegList: segment override from
     * @param highSegList: segment override to.
     * @param segmentList: list of all segments
     */
    private void processBalanceSegments(List<BalanceSegmentDto> segmentDtoList, String[] parameters,
            String[] lowSegList, String[] highSegList, List<SegmentsDto> segmentList) {

        // Maps argument index j to segment number j-7, so parameters[8] is SEGMENT1 and
        // parameters[18] is SEGMENT11.
        long segmentNum = 0L;

        for (int j = 8; j < parameters.length; j++) {
            BalanceSegmentDto balSegmentDto = new BalanceSegmentDto();
            segmentNum = (j - 7);
            String strSegment = "SEGMENT" + segmentNum;

            // For every segment check segment no.
            // if it falls under Segment override segment no. that is within low and high segment no. scope.
            // then pull segment parameter from segment override.
            String segParameters = parameters[j];

            // The override is consulted only when the low list reaches this segment number; a
            // non-empty override value replaces the formula's argument, and an empty one
            // (defaultIfEmpty) keeps the formula's argument.
            if (lowSegList != null && lowSegList.length > 0 && lowSegList.length >= segmentNum) {
                segParameters = StringUtils.defaultIfEmpty(getSegmentOverrideParameter(lowSegList, highSegList, j - 7), segParameters);
            }

            // A blank segment argument adds no entry, leaving that segment unfiltered.
            if (segParameters != null && segParameters.trim().length() > 0) {
                //Find the segment definition by its application column name (Ex: SEGMENT11)
                SegmentsDto seg = segmentList.stream().filter(segDto -> segDto.getApplicationColumnName().equals(strSegment))
                        .findAny().orElse(null);

                // Segments with no definition matching their application column name are dropped
                // without an entry.
                if (seg != null) {
                    balSegmentDto.setSegmentNumber(segmentNum);
                    balSegmentDto.setSegmentValueSetId(seg.getSegmentValueSetId());
                    // The segment's known values are passed so each requested value can be
                    // classified by its summary flag.
                    balSegmentDto.setSegmentValues(getBalSegValues(segParameters, seg.getSegmentValues()));
                    segmentDtoList.add(balSegmentDto);
                }
            }
        }
    }

    /**
     * @param cpmWorkbook : Excel dto
     * @param jobParams   : Job params
     * @return List of balance dto from the excel dto
     */
    public List<BalanceDto> convertExcelDtoToBalList(CPMWorkbook cpmWorkbook, FinanceReportJobContext jobParams) {

        // Produces one BalanceDto per balance formula across all sheets; returns an empty list
        // when the workbook is null or no segment delimiter is available.
        LOGGER.info("Begins collecting balances from the processed excel dto");

        List<BalanceDto> balanceList = new ArrayList<>();
        List<SegmentsDto> segmentList = jobParams.getSegmentList();

        String[] lowSegList = null;
        String[] highSegList = null;

        if (cpmWorkbook == null)
            return balanceList;

        String segOverride = jobParams.getSegmentOverride();

        // The delimiter comes from the first segment definition; an empty or null segment list
        // means no delimiter and therefore no balances at all.
        String segmentDelimiter = CollectionUtils.isNotEmpty(segmentList) ? segmentList.get(0).getSegmentDelimiter() : null;

        if (segmentDelimiter == null) {
            LOGGER.error("Segment delimeter is not specified !!!");
            return balanceList;
        }
        // The override holds the low values inside the first {...} and the high values inside the
        // last {...}, each a delimited list of segment values in segment order.
        if (segOverride != null && segOverride.trim().length() > 0) {

            String lowSeg = segOverride.substring(segOverride.indexOf("{") + 1, segOverride.indexOf("}"));
            // StringUtils.split drops empty tokens, so padding the delimiter with spaces keeps
            // blank positions: with "-", "01--100" becomes "01 -  - 100" and splits into three
            // tokens, the middle one blank, so later segments keep their numbers; tokens are
            // trimmed in getSegmentOverrideParameter.
            lowSeg = StringUtils.replace(lowSeg, segmentDelimiter, " " + segmentDelimiter + " ");

            String highSeg = segOverride.substring(segOverride.lastIndexOf("{") + 1, segOverride.lastIndexOf("}"));
            highSeg = StringUtils.replace(highSeg, segmentDelimiter, " " + segmentDelimiter + " ");

            // StringUtils.split treats each character of the delimiter as a separator, so a
            // multi-character delimiter splits on any of its characters.
            lowSegList = StringUtils.split(lowSeg, segmentDelimiter);
            highSegList = StringUtils.split(highSeg, segmentDelimiter);
        }

        //parse all the worksheets to crete balance dto list.
        for (CPMWorksheet cpmWorksheet : cpmWorkbook.sheets) {
            processSheetToBalList(cpmWorksheet, jobParams, balanceList, lowSegList, highSegList);

        }

        LOGGER.info("Ends processing balance list from excel dto");

        return balanceList;
    }

    /**
     * Get segment override parameter based on segment number.
     *
     * @param lowSegList  : Low parameter list
     * @param highSegList : High parameter list.
     * @param segNum      : Segment number
     * @return formatted segment override parameter. ex: 31415|31423
     */
    private String getSegmentOverrideParameter(String[] lowSegList, String[] highSegList, int segNum) {

        // Requires highSegList to have an entry at the same index as lowSegList, since both are
        // read before any length check. Returns "" when the low value is blank, which makes the
        // caller keep the formula's argument.
        String segParameter = "";
        int pIndex = segNum - 1;
        String lowSegmentValue = lowSegList[pIndex].trim();

        String highSegmentValue = highSegList[pIndex].trim();

        if (segNum <= lowSegList.length && !lowSegmentValue.isEmpty()) {

            // A low value with a blank high gives just the low value; equal values give one value;
            // otherwise low 31415 and high 31423 give "31415|31423", which
            // populateSegmentSummaryList turns into a BETWEEN range.
            if (!lowSegmentValue.isEmpty() && highSegmentValue.isEmpty()) {
                segParameter = lowSegmentValue;
            } else if (lowSegmentValue.equals(highSegmentValue)) {
                segParameter = lowSegmentValue;
            } else {
                segParameter = lowSegmentValue + "|" + highSegmentValue;
            }
            return segParameter;
        }

        return segParameter;
    }

    /**
     * Populate summary values for segments
     *
     * @param balSegValList
     * @param inSumEnabledList
     * @param inSumDisabledList
     * @param exSumEnabledList
     * @param exSumDisabledList
     * @param segValDtoList
     * @param segmentValue
     */
    private void populateSegmentSummaryList(List<BalanceSegmentValueDto> balSegValList,
            List<Object> inSumEnabledList, List<Object> inSumDisabledList, List<Object> exSumEnabledList,
            List<Object> exSumDisabledList, List<SegmentValuesDto> segValDtoList, String segmentValue) {

        // Classifies one comma-separated segment token into a range, an exclusion or an inclusion;
        // ranges become DTOs at once, while exclusions and inclusions are collected into the four
        // lists for getBalSegValues to group.
        if (segmentValue.contains("|")) {
            BalanceSegmentValueDto balSegValDto = new BalanceSegmentValueDto();
            balSegValDto.setOperator(BalanceOperator.BETWEEN.getCode());
            balSegValDto.setSummaryEnabled(false);
            // "100|200" becomes values [100, 200] with summary disabled; the parts are not
            // trimmed.
            String[] values = segmentValue.split("[|]");
            balSegValDto.setValues(Arrays.stream(values).collect(Collectors.toList()));
            balSegValList.add(balSegValDto);
        } else if (segmentValue.contains("--")) {
            // An exclusion drops the first two characters and trims, so "--300" gives "300"; it
            // assumes the token starts with the marker.
            String exValue = segmentValue.substring(2).trim();
            SegmentValuesDto segmentValuesDto = segValDtoList.stream()
                    .filter(segValDto -> segValDto.getSegmentValue().equals(exValue)).findAny().orElse(null);
            // A value is summary-enabled only when a matching segment value has summary flag "Y";
            // unknown values fall into the disabled list.
            if (segmentValuesDto != null && segmentValuesDto.getSummaryFlag().equals("Y")) {
                exSumEnabledList.add(exValue);
            } else {
                exSumDisabledList.add(exValue);
            }
        } else {
            String inValue = segmentValue.trim();
            // Inclusions ignore segment values whose enabled flag is "RG" when looking up the
            // summary flag, so such a value is classified as not summary-enabled.
            SegmentValuesDto segmentValuesDto = segValDtoList.stream()
                    .filter(segValDto -> segValDto.getSegmentValue().equals(inValue) && !segValDto.getEnabledFlag().equals("RG"))
                    .findAny()
                    .orElse(null);
            if (segmentValuesDto != null && segmentValuesDto.getSummaryFlag().equals("Y")) {
                inSumEnabledList.add(inValue);
            } else {
                inSumDisabledList.add(inValue);
            }
        }
    }

    /**
     * Parse segment value to construct balance segment value dto
     * based on summary enabled or disabled flag.
     *
     * @param segValue     : Segment parameter value
     * @param segValDtoList: all segment values from gl
     * @return balance segment value dto
     */
    private List<BalanceSegmentValueDto> getBalSegValues(String segValue, List<SegmentValuesDto> segValDtoList) {

        List<BalanceSegmentValueDto> balSegValList = new ArrayList<>();
        // A plain comma split is enough because quotes were stripped earlier and the whole segment
        // argument arrived as one token: "100|199,--150,200" gives three tokens.
        String[] segValList = segValue.split(",");

        List<Object> inSumEnabledList = new ArrayList<>();
        List<Object> inSumDisabledList = new ArrayList<>();
        List<Object> exSumEnabledList = new ArrayList<>();
        List<Object> exSumDisabledList = new ArrayList<>();

        for (int i = 0; i < segValList.length; i++) {
            populateSegmentSummaryList(balSegValList, inSumEnabledList, inSumDisabledList, exSumEnabledList, exSumDisabledList, segValDtoList, segValList[i]);
        }

        //Construct balance segment value dto.
        if (!exSumEnabledList.isEmpty()) {
            BalanceSegmentValueDto balSegValDto = new BalanceSegmentValueDto();
            balSegValDto.setOperator(BalanceOperator.NOTIN.name());
            balSegValDto.setSummaryEnabled(true);
            balSegValDto.setValues(exSumEnabledList);
            balSegValList.add(balSegValDto);
        }

        if (!exSumDisabledList.isEmpty()) {
            BalanceSegmentValueDto balSegValDto = new BalanceSegmentValueDto();
            balSegValDto.setOperator(BalanceOperator.NOTIN.name());
            balSegValDto.setSummaryEnabled(false);
            balSegValDto.setValues(exSumDisabledList);
            balSegValList.add(balSegValDto);
        }

        if (!inSumEnabledList.isEmpty()) {
            BalanceSegmentValueDto balSegValDto = new BalanceSegmentValueDto();
            balSegValDto.setOperator(BalanceOperator.IN.getCode());
            balSegValDto.setSummaryEnabled(true);
            balSegValDto.setValues(inSumEnabledList);
            balSegValList.add(balSegValDto);
        }

        if (!inSumDisabledList.isEmpty()) {
            BalanceSegmentValueDto balSegValDto = new BalanceSegmentValueDto();
            balSegValDto.setOperator(BalanceOperator.IN.getCode());
            balSegValDto.setSummaryEnabled(false);
            balSegValDto.setValues(inSumDisabledList);
            balSegValList.add(balSegValDto);
        }

        return balSegValList;
    }

    /**
     * Populate processed period list from period cpm cell.
     *
     * @param processedPeriodList
     * @param cpmCell
     * @param periodList
     * @param period
     * @param cellLoc
     * @param sheetName
     */
    private void processPeriodFunctions(List<Map<String, String>> processedPeriodList, CPMCell cpmCell,
            List<PeriodDto> periodList, String period, String cellLoc, String sheetName) {

        // Builds one map per period formula with the computed value under PERIOD plus the sheet
        // name and cell key; non-period formulas add nothing.
        Map<String, String> periodMap = new HashMap<>();
        String formula = (String) cpmCell.value;

        if (Boolean.FALSE.equals(glSenseFunctions.isGLSensePeriodFormula(formula))) {
            return;
        }

        int offIndex = 0;
        String periodName = null;

        // Indirect functions are resolved and all quotes removed so argument boundaries can be
        // found with plain indexOf on "(", "," and ")".
        formula = CpmHelper.replaceIndirectFunction(formula);
        formula = replaceQuotes(formula);

        if (formula.startsWith(XLL + GLSenseFormulaEnum.GETPERIODNUM.value())) {

            // The period argument is either a nested GETPERIOD call, resolved by
            // getPeriodFromFormula, or the literal text between the first "(" and the first ")".
            periodName = formula.contains(GLSenseFormulaEnum.GETPERIOD.value())
                    ? getPeriodFromFormula(formula, periodList)
                    : formula.substring(formula.indexOf("(") + 1, formula.indexOf(")"));
            Long periodNum = glSenseFunctions.getPeriodNumber(periodName, periodList);
            periodMap.put(PERIOD, String.valueOf(periodNum));

        } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETPERIODQUARTER.value())) {

            periodName = formula.contains(GLSenseFormulaEnum.GETPERIOD.value())
                    ? getPeriodFromFormula(formula, periodList)
                    : formula.substring(formula.indexOf("(") + 1, formula.indexOf(")"));
            Long periodQuarter = glSenseFunctions.getPeriodQuarter(periodName, periodList);
            periodMap.put(PERIOD, String.valueOf(periodQuarter));

        } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETPERIODYEAR.value())) {

            periodName = formula.contains(GLSenseFormulaEnum.GETPERIOD.value())
                    ? getPeriodFromFormula(formula, periodList)
                    : formula.substring(formula.indexOf("(") + 1, formula.indexOf(")"));
            Long periodYear = glSenseFunctions.getPeriodYear(periodName, periodList);
            periodMap.put(PERIOD, String.valueOf(periodYear));

        } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETPERIOD.value())) {
            // A bare GETPERIOD uses the number after its first comma as the offset from the job
            // period passed in; the call's own first argument is not used.
            offIndex = Integer.parseInt(formula.substring(formula.indexOf(",") + 1, formula.indexOf(")")));
            periodName = glSenseFunctions.getOffsetPeriodName(period, offIndex, periodList);
            periodMap.put(PERIOD, periodName);
        }

        // The map is added for every recognised period formula even when no branch set PERIOD, in
        // which case the cell later receives null.
        periodMap.put(SHEETNAME, sheetName);
        periodMap.put(CELLLOC, cellLoc);

        processedPeriodList.add(periodMap);

    }

    /**
     * Process each sheet params.
     *
     * @param processedPeriodList
     * @param cpmWorksheet
     * @param period
     * @param periodList
     */
    private void processSheetPeriods(List<Map<String, String>> processedPeriodList, CPMWorksheet cpmWorksheet,
            String period, List<PeriodDto> periodList) {

        // Delegates each cell of one sheet to processPeriodFunctions, collecting into the shared
        // result list.
        String sheetName = cpmWorksheet.name;
        cpmWorksheet.data.forEach((cellLoc, cpmCell) -> {
            processPeriodFunctions(processedPeriodList, cpmCell, periodList, period, cellLoc, sheetName);
        });

    }

    /**
     * Parse each worksheet, till it finds a period formula
     * and update with period value.
     *
     * @param cpmWorkbook  : excel dto
     * @param period       : intial period name
     * @param periodList   : list of periods
     * @return list of processed period mapped by excel cell
     */
    public List<Map<String, String>> processPeriods(CPMWorkbook cpmWorkbook, String period, List<PeriodDto> periodList) {

        // Expects a non-null workbook; each result map has the keys period, sheetName and cellLoc.
        LOGGER.info("Processed periods begins !!!!");
        List<Map<String, String>> processedPeriodList = new ArrayList<>();

        cpmWorkbook.sheets.forEach(cpmWorksheet -> {
            //for each worksheet
            processSheetPeriods(processedPeriodList, cpmWorksheet, period, periodList);
        });

        LOGGER.info("Processed periods ends !!!!");

        return processedPeriodList;
    }

    private String getPeriodFromFormula(String formula, List<PeriodDto> periodList) {
        // Reads the innermost call's arguments, between the last "(" and the first ")": a formula
        // ending in GETPERIOD(P1,2)) gives base P1 and offset 2; unlike a bare GETPERIOD, the base
        // period here comes from the formula.
        String periodFormula = formula.substring(formula.lastIndexOf("(") + 1, formula.indexOf(")"));
        String[] periodParams = periodFormula.split(",");
        int offIndex = Integer.parseInt(periodParams[1]);
        return glSenseFunctions.getOffsetPeriodName(periodParams[0], offIndex, periodList);
    }

    /**
     * Parse each worksheet, till it finds a segment formula
     * and update with segment value.
     *
     * @param cpmWorkbook  : excel dto
     * @param segmentList       : list of segments
     * @return list of processed segments mapped by excel cell
     */
    public List<Map<String, String>> processSegments(CPMWorkbook cpmWorkbook, List<SegmentsDto> segmentList) {

        // Produces, per segment formula, a map of sheet name, cell key and the looked-up segment
        // information.
        List<Map<String, String>> proccessedSegmentList = new ArrayList<>();
        LOGGER.info("Begins processing segments !!!");
        cpmWorkbook.sheets.forEach(cpmWorksheet -> {
            String sheetName = cpmWorksheet.name;
            cpmWorksheet.data.forEach((cellLoc, cpmCell) -> {

                String formula = (String) cpmCell.value;
                String segmentInfo = "";
                String segmentName = "", segmentValue="";

                if (Boolean.FALSE.equals(glSenseFunctions.isGLSenseSegmentFormula(formula))) {
                    return;
                }

                // The first argument, between the first "(" and the first ",", is the segment
                // value.
                formula = formula.replace("\"", "");
                segmentValue = formula.substring(formula.indexOf("(") + 1, formula.indexOf(","));

                Map<String, String> segmentMap = new HashMap<>();

                if (formula.startsWith(XLL + GLSenseFormulaEnum.GETSEGMENTDESC.value())) {
                    // For the description function the segment name lies between the first and the
                    // last comma, so anything after the last comma is ignored; the other functions
                    // take everything from the first comma to the last ")".
                    segmentName = formula.substring(formula.indexOf(",") + 1, formula.lastIndexOf(","));
                    segmentInfo = glSenseFunctions.getSegmentDescription(segmentName, segmentValue, segmentList);
                } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value())) {
                    segmentName = formula.substring(formula.indexOf(",") + 1, formula.lastIndexOf(")"));
                    segmentInfo = glSenseFunctions.getSegmentEnabledFlag(segmentName, segmentValue, segmentList);
                } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value())) {
                    segmentName = formula.substring(formula.indexOf(",") + 1, formula.lastIndexOf(")"));
                    segmentInfo = glSenseFunctions.getSegmentSummaryFlag(segmentName, segmentValue, segmentList);
                } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value())) {
                    segmentName = formula.substring(formula.indexOf(",") + 1, formula.lastIndexOf(")"));
                    segmentInfo = glSenseFunctions.getPreviousSegment(segmentName, segmentValue, segmentList);
                } else if (formula.startsWith(XLL + GLSenseFormulaEnum.GETNEXTSEGMENT.value())) {
                    segmentName = formula.substring(formula.indexOf(",") + 1, formula.lastIndexOf(")"));
                    segmentInfo = glSenseFunctions.getNextSegment(segmentName, segmentValue, segmentList);
                }

                // A map is added even when no branch matched, leaving segmentInfo empty.
                segmentMap.put(SHEETNAME, sheetName);
                segmentMap.put(CELLLOC, cellLoc);
                segmentMap.put(SEGMENTINFO, segmentInfo);
                proccessedSegmentList.add(segmentMap);

            });
        });

        return proccessedSegmentList;
    }

    /**
     * Generate actual finance report with
     * all the formulas replaced with calculated
     * balance values.
     *
     * @param jobContext:   finance report job context.
     * @param balanceList:  valid balance list
     * @param cpmWorkbook: excel dto
     * @return finance report with formulas replaced with
     * balance values
     */
    public Workbook generateFinanceReportOutput(byte[] financeReportBytes, FinanceReportJobContext jobContext, List<BalanceDto> balanceList,
            CPMWorkbook cpmWorkbook) throws FinanceReportException {

        // The temporary path is the publishing location concatenated directly with a timestamped
        // name, so the configured location must end with a path separator.
        String tempReportTemplateFilePath = reportingProperties.getPubLocation() + "temporayTemplate_" + new Date().getTime() + ".xlsm";
        LOGGER.info("Temporary report template file : {}", tempReportTemplateFilePath);
        Workbook financeWorkbook;
        try {

            // The template is written to disk first because copyReportTempalteWorksheets opens it
            // by path; a copy failure throws FinanceReportException and the finally block still
            // tries to delete the file.
            copyDefaultFinanceReportTemplate(tempReportTemplateFilePath);

            financeWorkbook = copyReportTempalteWorksheets(financeReportBytes, tempReportTemplateFilePath);
            // Calculation is turned off so values written below are not recomputed by formulas
            // still present in the workbook.
            financeWorkbook.setEnableCalculation(false);

            // Populate report meta data
            if (Boolean.TRUE.equals(jobContext.getGenerateDrilldown())) {
                fillReportMetadata(financeWorkbook, jobContext);
            }

            IWorksheets worksheets = financeWorkbook.getWorksheets();

            LOGGER.info("Replacing formula with formula values");

            for (IWorksheet worksheet : worksheets) {
                LOGGER.debug("Replacing formula for worksheet : {} ", worksheet.getName());
                IRange usedRange = worksheet.getUsedRange();
                // Each balance overwrites its source cell with the BalanceDto's balance value,
                // addressed by the "row,col" offset from the used range of the same-named sheet in
                // the merged workbook.
                balanceList.stream().filter(bal -> bal.getExcelSheet().equals(worksheet.getName())).forEach(balDto -> {
                    String eCell = balDto.getExcelCell();
                    String[] cellLoc = eCell.split(",");
                    usedRange.get(Integer.parseInt(cellLoc[0]), Integer.parseInt(cellLoc[1]))
                            .setValue(balDto.getBalanceValue());
                });
            }

            LOGGER.info("Done replacing formula with formula values");

            // Prepare drilldown formulae
            if (Boolean.TRUE.equals(jobContext.getGenerateDrilldown())) {
                // Runs after the value pass; it records each balance cell's address and original
                // formula in the metadata sheet.
                prepareDrillDownFormulae(balanceList, worksheets);
            }

            // process period functions.
            List<Map<String, String>> procPeriodList = processPeriods(cpmWorkbook, jobContext.getPeriod(), jobContext.getPeriodList());
            LOGGER.info("Processed Period list count : {}", procPeriodList.size());
            LOGGER.info("Replacing period formula with period values");

            if (!procPeriodList.isEmpty()) {
                for (IWorksheet worksheet : worksheets) {

                    IRange usedRange = worksheet.getUsedRange();
                    procPeriodList.stream().filter(pMap -> pMap.get(SHEETNAME).equals(worksheet.getName())).forEach(fMap -> {
                        String eCell = fMap.get(CELLLOC);
                        String[] cellLoc = eCell.split(",");
                        IRange eRange = usedRange.get(Integer.parseInt(cellLoc[0]), Integer.parseInt(cellLoc[1]));
                        eRange.setValue(fMap.get(PERIOD));
                    });
                }
            }

            //process segments now.
            List<Map<String, String>> processedSegmentList = processSegments(cpmWorkbook, jobContext.getSegmentList());
            LOGGER.info("Processed Segment list count : {}", processedSegmentList.size());

            LOGGER.info("Replacing segment formula with values");

            if (!processedSegmentList.isEmpty()) {
                for (IWorksheet worksheet : worksheets) {

                    IRange usedRange = worksheet.getUsedRange();
                    processedSegmentList.stream().filter(pMap -> pMap.get(SHEETNAME).equals(worksheet.getName())).forEach(fMap -> {
                        String eCell = fMap.get(CELLLOC);
                        String[] cellLoc = eCell.split(",");
                        IRange eRange = usedRange.get(Integer.parseInt(cellLoc[0]), Integer.parseInt(cellLoc[1]));
                        eRange.setValue(fMap.get(SEGMENTINFO));
                    });
                }
            }

        } finally {
            // The temporary file is deleted whether the steps succeed or fail; a deletion error is
            // only logged and does not change the result.
            File scheduleReportTemplateFile = new File(tempReportTemplateFilePath);
            try {
                Files.deleteIfExists(scheduleReportTemplateFile.toPath());
            } catch (IOException e) {
                LOGGER.error("Error while deleting temporary report template file : {}", e.getMessage());
            }
        }

        return financeWorkbook;

    }

    private void prepareDrillDownFormulae(List<BalanceDto> balanceList, IWorksheets worksheets) {
        LOGGER.info("begins preparing drilldown formulae for the finance report");

        // Headers go to W1 and X1 of the metadata sheet; the range is held in a one-element array
        // so the lambda can move it, as lambdas may only capture effectively final locals.
        IWorksheet metadataWorksheet = worksheets.get(ORBMETASHEET);
        IRange[] rng = { metadataWorksheet.getRange("W1") };
        rng[0].getCells().get(0, 0).setValue("balanceFormulaAddress");
        rng[0].getCells().get(0, 1).setValue("balanceFormula");

        for (IWorksheet worksheet : worksheets) {
            LOGGER.debug("processing worksheet : {}", worksheet.getName());
            IRange usedRange = worksheet.getUsedRange();
            balanceList.stream().filter(bal -> bal.getExcelSheet().equals(worksheet.getName())).forEach(balDto -> {
                String eCell = balDto.getExcelCell();
                String[] cellLoc = eCell.split(",");
                IRange eRange = usedRange.get(Integer.parseInt(cellLoc[0]), Integer.parseInt(cellLoc[1]));
                // Moves one row down before writing, so the first entry lands on row 2 under the
                // headers and each balance takes the next row across all sheets.
                rng[0] = rng[0].get(1);
                rng[0].getCells().get(0, 0).setValue(eRange.toString());
                rng[0].getCells().get(0, 1).setValue(balDto.getInputFormula());
            });
        }

        LOGGER.info("ends preparing drilldown formulae for the finance report");

    }

    /**
     * Populate finance report metadata in the
     * metadata sheet.
     *
     * @param financeWorkbook
     * @param jobContext
     */
    private void fillReportMetadata(Workbook financeWorkbook, FinanceReportJobContext jobContext)
            throws FinanceReportException {

        // Fill basic report metadata
        IWorksheet metadataWorksheet = financeWorkbook.getWorksheets().get(ORBMETASHEET);

        // Drilldown output depends on this sheet, so a template without it fails the whole report.
        if (metadataWorksheet == null) {
            throw new FinanceReportException("Missing Oribt schedule metadata sheet in the report template");
        }

        // Lays out tables side by side: cube id in A1/A2, ledgers from C, segments from H, segment
        // values from Q, leaving W onward for drilldown formulas and Z/AB for the token and URL.
        IRange rng = metadataWorksheet.getRange("A1");
        rng.setValue("cubeId");
        rng = rng.get(1);
        rng.setValue(jobContext.getCubeId());

        // Populate cube ledgers
        List<LedgerDto> cubeLedgers = jobContext.getCubeLedgers();

        // The next block starts two columns right of the current cell's column, i.e. column C, on
        // row 1; only rows move inside a block, so each offset is counted from the previous
        // block's first column.
        rng = metadataWorksheet.getRange(0, rng.getColumns().get(2).getColumn());
        rng.getCells().get(0, 0).setValue("ledgerId");
        rng.getCells().get(0, 1).setValue("ledgerName");
        rng.getCells().get(0, 2).setValue("coaid");
        rng.getCells().get(0, 3).setValue("currency");

        // Each ledger is written one row below the previous, starting under the header row.
        for (LedgerDto ledgerDto : cubeLedgers) {
            rng = rng.get(1);
            rng.getCells().get(0, 0).setValue(ledgerDto.getLedgerId());
            rng.getCells().get(0, 1).setValue(ledgerDto.getLedgerName());
            rng.getCells().get(0, 2).setValue(ledgerDto.getCoaid());
            rng.getCells().get(0, 3).setValue(ledgerDto.getCurrencyCode());
        }

        // Populate segments
        List<SegmentsDto> segmentList = jobContext.getSegmentList();

        // Five columns right of C gives H for the eight segment-definition columns.
        rng = metadataWorksheet.getRange(0, rng.getColumns().get(5).getColumn());
        rng.getCells().get(0, 0).setValue("segmentValueSetId");
        rng.getCells().get(0, 1).setValue("segmentName");
        rng.getCells().get(0, 2).setValue("segmentDelimiter");
        rng.getCells().get(0, 3).setValue("securityEnabledFlag");
        rng.getCells().get(0, 4).setValue("defaultType");
        rng.getCells().get(0, 5).setValue("defaultValue");
        rng.getCells().get(0, 6).setValue("displaySize");
        rng.getCells().get(0, 7).setValue("applicationColumnName");

        for (SegmentsDto segmentDto : segmentList) {

            rng = rng.get(1);
            rng.getCells().get(0, 0).setValue(segmentDto.getSegmentValueSetId());
            rng.getCells().get(0, 1).setValue(segmentDto.getSegmentName());
            rng.getCells().get(0, 2).setValue(segmentDto.getSegmentDelimiter());
            rng.getCells().get(0, 3).setValue(segmentDto.getSecurityEnabledFlag());
            rng.getCells().get(0, 4).setValue(segmentDto.getDefaultType());
            rng.getCells().get(0, 5).setValue(segmentDto.getDefaultValue());
            rng.getCells().get(0, 6).setValue(segmentDto.getDisplaySize());
            rng.getCells().get(0, 7).setValue(segmentDto.getApplicationColumnName());
        }

        // Populate segment values
        rng = metadataWorksheet.getRange(0, rng.getColumns().get(9).getColumn());
        rng.getCells().get(0, 0).setValue("segmentValueSetId");
        rng.getCells().get(0, 1).setValue("segmentValue");
        rng.getCells().get(0, 2).setValue("description");
        rng.getCells().get(0, 3).setValue("enabledFlag");
        rng.getCells().get(0, 4).setValue("summaryFlag");

        for (SegmentsDto segmentDto : segmentList) {

            List<SegmentValuesDto> segmentValues = segmentDto.getSegmentValues();
            for (SegmentValuesDto segmentValueDto : segmentValues) {
                rng = rng.get(1);
                rng.getCells().get(0, 0).setValue(segmentValueDto.getSegmentValueSetId());
                rng.getCells().get(0, 1).setValue(segmentValueDto.getSegmentValue());
                rng.getCells().get(0, 2).setValue(segmentValueDto.getDescription());
                rng.getCells().get(0, 3).setValue(segmentValueDto.getEnabledFlag());
                rng.getCells().get(0, 4).setValue(segmentValueDto.getSummaryFlag());
            }
        }

        // Only an explicit FALSE writes the token and URL; null or TRUE leaves Z and AB empty.
        if (Boolean.FALSE.equals(jobContext.getIsAuthenticatedDrilldown())) {
            // Populate authentication token and server base URL
            rng = metadataWorksheet.getRange("Z1");
            rng.setValue("authenticationToken");
            rng = rng.get(1);
            // The token is for the current login with the expiry date from
            // DateUtils.getDateAfterYear, and is placed in Z2 under its header.
            String token = authTokenProvider.generateToken(SecurityUtils.getCurrentLogin(), DateUtils.getDateAfterYear());
            rng.setValue(token);
            rng = metadataWorksheet.getRange("AB1");
            rng.setValue("URL");
            rng = rng.get(1);
            rng.setValue(reportingProperties.getBaseURL());
        }

        LOGGER.info("Popualted report metadata information in metadata sheet");
    }

    /**
     * Copy the report template prepared in the UI to the
     * finance report macro template
     *
     * @param financeReportBytes
     * @param reportTemplate
     * @return
     */
    private Workbook copyReportTempalteWorksheets(byte[] financeReportBytes, String reportTemplate) {

        // The template opened from the temporary path becomes the output workbook; the uploaded
        // sheets are copied into it.
        Workbook reportTemplateWorkbook = new Workbook();
        reportTemplateWorkbook.open(reportTemplate);

        Workbook scheduledTemplateWorkbook = new Workbook();
        InputStream scheduledReportStream = new ByteArrayInputStream(financeReportBytes);
        scheduledTemplateWorkbook.open(scheduledReportStream);

        IWorksheets scheduledTemplateWorksheets = scheduledTemplateWorkbook.getWorksheets();
        LOGGER.info("Schedule template worksheets count : {}", scheduledTemplateWorksheets.getCount());

        for (IWorksheet scheduledTemplateWorksheet : scheduledTemplateWorksheets) {
            // The last index is recomputed each pass because every copy adds a sheet, so uploaded
            // sheets keep their order after the template's own sheets.
            int sheetIndex = reportTemplateWorkbook.getWorksheets().getCount() - 1;
            scheduledTemplateWorksheet.copyAfter(reportTemplateWorkbook.getWorksheets().get(sheetIndex));
        }

        // hide meta data worksheet from the finance report worksheets
        reportTemplateWorkbook.getWorksheets().get(ORBMETASHEET).setVisible(Visibility.Hidden);

        return reportTemplateWorkbook;
    }

    /**
     * Copy default finance report template macro file
     *
     * @param outputFilePath
     * @throws FinanceReportException
     */
    private void copyDefaultFinanceReportTemplate(String outputFilePath) throws FinanceReportException {

        try {
            File targetFile = new File(outputFilePath);
            // Copies the bundled macro template resource to the given path, replacing any existing
            // file; an IOException is wrapped in FinanceReportException.
            ResourceLoader resourceLoader = new ResourceLoader("templates/finance_report_macro_template.xlsm");
            Files.copy(resourceLoader.getResource(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FinanceReportException("Error while copying finance report template", e);
        }

        LOGGER.info("Finance report macro template copied");
    }

    /**
     * Returns the whole formula, prefix included, with every argument containing "$" replaced by a
     * quoted literal; arguments without "$" keep their original text and quoting.
     */
    private String computeReferences(String inputFormula, IWorksheet worksheet) {
        String computedFormula = null;
        IRange cellRange = null;
        String internalFormula = null;

        inputFormula = CpmHelper.replaceIndirectFunction(inputFormula);

        computedFormula = inputFormula.substring(inputFormula.indexOf("(") + 1, inputFormula.lastIndexOf(")"));
        String[] parameters = computedFormula.split(PARAMETER_PARSE_REGEX, -1);

        for (int i = 0; i < parameters.length; i++) {

            if (parameters[i].contains("$")) {
                parameters[i] = replaceQuotes(parameters[i]);
                // After quote removal the argument is used directly as an address such as $B$3 on
                // the same worksheet.
                cellRange = worksheet.getRange(parameters[i]);
                if (cellRange.getHasFormula()) { //referenced cell holds a nested formula
                    // A referenced formula is resolved recursively, then its XLL prefix is cut off
                    // and the rest quoted, so the nested call travels as a string argument.
                    internalFormula = computeReferences(cellRange.getFormula(), worksheet);
                    parameters[i] = "\"" + internalFormula.substring(XLL.length()) + "\"";
                } else {
                    if(cellRange.getValue() == null) {
                        // An empty referenced cell becomes an empty quoted argument, keeping the
                        // argument count unchanged.
                        parameters[i] = "\"\"";
                    } else {
                        if (cellRange.getValue() instanceof Double) {
                            // Numeric cells are truncated to int, so 101.0 gives "101" and 3.7
                            // gives "3".
                            parameters[i] = "\"" + ((Double) cellRange.getValue()).intValue() + "\"";
                        } else {
                            parameters[i] = "\"" + String.valueOf(cellRange.getValue()).trim() + "\"";
                        }
                    }
                }
            }
        }

        // Replaces the original argument text (after indirect replacement) with the rebuilt list
        // joined by plain commas.
        computedFormula = inputFormula.replace(computedFormula, String.join(",", parameters));
        return computedFormula;
    }

}
