/*
 * Parses workbook bytes of either spreadsheet format into a CPMWorkbook of plain fields. Every
 * cell style is first flattened into a CPMStyles entry holding colours as "#RRGGBB" strings,
 * border codes, font data and a cleaned number format. Then each sheet becomes a map of cells
 * keyed by 1-based "R{row}C{col}", plus column widths keyed "C{n}" and row heights keyed "R{n}".
 * Each cell refers to its style by the same index that is stored in CPMStyles.index, which links
 * the two lists.
 */
package com.mivirel.reporting.cpm.helper;

import com.mivirel.reporting.cpm.dto.CPMCell;
import com.mivirel.reporting.cpm.dto.CPMColumn;
import com.mivirel.reporting.cpm.dto.CPMStyles;
import com.mivirel.reporting.cpm.dto.CPMWorkbook;
import com.mivirel.reporting.cpm.dto.CPMWorksheet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelToJson {
    private final Logger logger = LoggerFactory.getLogger(ExcelToJson.class);


    /**
     * WorkbookFactory detects the file format from the bytes. Both the byte stream and the
     * workbook are closed by try-with-resources, after all data has been copied into plain
     * objects.
     */
    public CPMWorkbook proceeFile(byte[] file) throws Exception {
        logger.debug(">>> start processing ");
        CPMWorkbook wb = new CPMWorkbook();

        try (InputStream is = new ByteArrayInputStream(file)) {
            try (Workbook workbook = WorkbookFactory.create(is)) {
                logger.debug("Workbook has " + workbook.getNumberOfSheets() + " Sheets : ");
                Iterator<Sheet> sheetIterator = workbook.sheetIterator();
                wb.sheets = new ArrayList<CPMWorksheet>();
                wb.styles = new ArrayList<CPMStyles>();

                int nstyles = workbook.getNumCellStyles();

                logger.debug("workbook has " + nstyles + " styles");

                // Styles are read by position 0..nstyles-1, and each keeps its own index. A cell's
                // style value (set in printCellValue) can therefore be matched against
                // CPMStyles.index.
                for (int i = 0; i < nstyles; i++) {

                    CellStyle cs = workbook.getCellStyleAt(i);

                    CPMStyles jstyle = new CPMStyles();
                    jstyle.index = cs.getIndex();
                    String ccode = null;
                    ccode = getColorCode(cs.getFillForegroundColorColor());

                    if (ccode != null) {
                        jstyle.fillcolor = ccode;
                    }

                    // When a non-automatic background colour is present, it overwrites the
                    // foreground colour in fillcolor.
                    ccode = getColorCode(cs.getFillBackgroundColorColor());

                    if (ccode != null && cs.getFillBackgroundColor() != IndexedColors.AUTOMATIC.getIndex()) {
                        jstyle.fillcolor = ccode;
                    }

                    jstyle.wraptext = cs.getWrapText();
                    Font font = workbook.getFontAt(cs.getFontIndex());
                    jstyle.italic = font.getItalic();
                    jstyle.underline = font.getUnderline();
                    jstyle.fontsize = font.getFontHeightInPoints();

                    // The font colour, like the border colours below, is a short palette index. It
                    // goes through the short overload, which wraps it in an indexed XSSFColor
                    // before resolving it to a hex string.
                    jstyle.color = getColorCode(font.getColor());

                    jstyle.alignment = cs.getAlignment().getCode();
                    jstyle.verticalalignment = cs.getVerticalAlignment().getCode();
                    jstyle.border_bottom = cs.getBorderBottomEnum().getCode();
                    jstyle.border_top = cs.getBorderTopEnum().getCode();
                    jstyle.border_left = cs.getBorderLeftEnum().getCode();
                    jstyle.border_right = cs.getBorderRightEnum().getCode();

                    jstyle.border_bottom_color = getColorCode(cs.getBottomBorderColor());
                    jstyle.border_top_color = getColorCode(cs.getTopBorderColor());
                    jstyle.border_left_color = getColorCode(cs.getLeftBorderColor());
                    jstyle.border_right_color = getColorCode(cs.getRightBorderColor());
                    String formatstring = cs.getDataFormatString();

                    if (!formatstring.equals("General")) {
                        logger.debug(formatstring);
                    }

                    // The regex \\\( matches a literal backslash followed by "(", and the next
                    // line does the same for ")". A format such as \(#,##0.00\) becomes
                    // (#,##0.00).
                    formatstring = formatstring.replaceAll("\\\\\\(", "("); // replace strings like "\(#,##0.00\)"
                    formatstring = formatstring.replaceAll("\\\\\\)", ")");
                    jstyle.formatstring = formatstring;
                    wb.styles.add(jstyle);
                }

                while (sheetIterator.hasNext()) {
                    Sheet sheet = sheetIterator.next();
                    logger.debug("=> " + sheet.getSheetName());
                    CPMWorksheet js = new CPMWorksheet();
                    js.name = sheet.getSheetName();
                    wb.sheets.add(js);
                    // These maps are rebuilt for every sheet. Widths and heights are recorded only
                    // for columns and rows that the iterators actually return, so columns or rows
                    // with no cells get no entry.
                    Map<Integer, Float> column_width = new HashMap<Integer, Float>();
                    Map<Integer, Float> row_height = new HashMap<Integer, Float>();
                    Map<String, CPMCell> jsdata = new HashMap<String, CPMCell>();
                    js.data = jsdata;
                    Iterator<Row> rowIterator = sheet.rowIterator();

                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        // getRowNum is zero-based, so the keys built from rindex below add 1 to
                        // give spreadsheet-style numbering.
                        int rindex = row.getRowNum();
                        //Get iterator to all cells of current row
                        Iterator<Cell> cellIterator = row.cellIterator();

                        if (!row_height.containsKey(rindex)) {    //collect height data only once
                            float cheight = sheet.getRow(rindex).getHeightInPoints();
                            row_height.put(rindex, cheight);
                        }

                        while (cellIterator.hasNext()) {
                            CPMCell ele = new CPMCell();
                            Cell cell = cellIterator.next();
                            int cindex = cell.getColumnIndex();

                            if (!column_width.containsKey(cindex)) {  //collect width data only once
                                // The width is in pixels and taken from the sheet's column
                                // settings. It is stored under the zero-based index and renamed to
                                // "C{n}" after the rows are processed.
                                float cwidth = sheet.getColumnWidthInPixels(cindex);
                                column_width.put(cindex, cwidth);
                            }

                            // For example, a cell at row 0 and column 2 is stored as "R1C3". The
                            // CPMCell is put into the map before it is filled, which works because
                            // printCellValue fills the same object.
                            jsdata.put("R" + (rindex + 1) + "C" + (cindex + 1), ele);
                            printCellValue(cell, ele);
                        }
                    }

                    // add width/height collected
                    Map<String, CPMColumn> jscolumns = new HashMap<String, CPMColumn>();
                    // Converts zero-based column indexes to 1-based keys, for example 2 becomes
                    // "C3". The row heights below reuse CPMColumn with keys like "R1".
                    Iterator<Integer> itr = column_width.keySet().iterator();
                    while (itr.hasNext()) {
                        int key = itr.next();
                        CPMColumn c = new CPMColumn();
                        c.size = column_width.get(key);
                        jscolumns.put("C" + (key + 1), c);
                    }

                    Map<String, CPMColumn> jsrows = new HashMap<String, CPMColumn>();
                    itr = row_height.keySet().iterator();
                    while (itr.hasNext()) {
                        int key = itr.next();
                        CPMColumn r = new CPMColumn();
                        r.size = row_height.get(key);
                        jsrows.put("R" + (key + 1), r);
                    }

                    js.columns = jscolumns;
                    js.rows = jsrows;

                }
            }
        }

        return wb;
    }

    /**
     * Treats the short as a palette index and resolves it through XSSFColor.
     */
    private String getColorCode(short rgb) {
        XSSFColor xc = new XSSFColor();
        xc.setIndexed(rgb);

        return getColorCode(xc);
    }

    /**
     * Resolves a colour of either workbook format to "#RRGGBB", or null when it has none.
     */
    private String getColorCode(Color color) {
        // XSSF colours return their ARGB hex without the alpha part. HSSF colours are built from
        // their RGB triplet unless they are the automatic colour. Anything else, including null,
        // gives null.
        if (color instanceof XSSFColor) {
            return getColorCode((XSSFColor) color);
        }
        if (color instanceof HSSFColor && ((HSSFColor) color).getIndex() != IndexedColors.AUTOMATIC.getIndex()) {
            short[] t = ((HSSFColor) color).getTriplet();
            return "#" + getHexString(t[0]) + getHexString(t[1]) + getHexString(t[2]);
        }
        return null;
    }

    /**
     * Pads single-digit hex to two characters. For example, 10 becomes "a" and then "0a", so the
     * triplet {255, 0, 10} gives "#ff000a".
     */
    private String getHexString(int c) {
        String r = Integer.toHexString(c);

        if (r.length() == 1) {
            r = "0" + r;
        }

        return r;
    }

    private String getColorCode(XSSFColor color) {

        String r = null;

        if (color != null) {
            if (color.getARGBHex() != null) {
                // getARGBHex returns eight hex digits with alpha first. Dropping the first two
                // turns "FF336699" into "#336699".
                r = "#" + color.getARGBHex().substring(2);
            }
        }

        return r;
    }

    /**
     * Sets the cell's type tag and value from its cell type. Types without a case of their own,
     * such as errors, are recorded as blank with an empty value.
     */
    private static void printCellValue(Cell cell, CPMCell ele) {

        switch (cell.getCellTypeEnum()) {
            case BOOLEAN:
                ele.type = "boolean";
                ele.value = cell.getBooleanCellValue();
                break;
            case STRING:
                ele.type = "string";
                ele.value = cell.getRichStringCellValue().getString();
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    ele.type = "date";
                    // Date-formatted numbers are sent as the Date's toString text, not as the raw
                    // number.
                    ele.value = cell.getDateCellValue().toString();
                } else {
                    ele.type = "number";
                    ele.value = cell.getNumericCellValue();
                }
                break;
            case FORMULA:
                ele.type = "formula";
                // Formula cells keep the formula text itself, not its calculated result.
                ele.value = cell.getCellFormula();
                break;
            case BLANK:
                ele.type = "blank";
                ele.value = "";
                break;
            default:
                ele.type = "blank";
                ele.value = "";
        }

        // Stores the style's workbook index, which matches CPMStyles.index in wb.styles.
        ele.style = cell.getCellStyle().getIndex();
    }
}
