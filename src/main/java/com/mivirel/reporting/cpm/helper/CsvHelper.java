/*
 * Reads a UTF-8 CSV file into lists of string tokens, keeping at most rowLimit non-blank lines as
 * sample data. loadSampleData works on fields inherited from CsvDataReader (fileLocation,
 * delimiter, enclosure, rowLimit, headerPresent, header). It may fill in the delimiter by
 * detection and, when a header is expected, moves the first kept row into header.
 */
package com.mivirel.reporting.cpm.helper;

import com.mivirel.reporting.metadata.util.CSVTokenizer;
import com.mivirel.reporting.metadata.util.CsvDataReader;
import com.mivirel.reporting.metadata.util.FileColumn;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvHelper extends CsvDataReader {

    private static final Logger logger = LoggerFactory.getLogger(CsvHelper.class);

    public CsvHelper(String fileLocation, List<FileColumn> columnsMetaData, boolean headerPresent,
                     String delimiter, String enclosure, int rowLimit) {
        super(fileLocation, columnsMetaData, headerPresent, delimiter, enclosure, rowLimit);
    }

    @Override
    public List<List<String>> loadSampleData() {

        String line = null;
        InputStreamReader reader = null;
        CSVTokenizer csvt = null;
        List<String> columnsData = null;
        List<List<String>> rowsData = new ArrayList<List<String>>();

        int rowCount = 0;
        try (InputStream inputStream = new FileInputStream(fileLocation)) {
            reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            try (LineIterator lineIterator = new LineIterator(reader)) {

                // A null delimiter is detected from the file and stored in the field, so later
                // calls reuse it. If detection throws, the failure is only logged and the
                // delimiter stays null for the tokenizer.
                if (delimiter == null) {
                    try {
                        delimiter = OrbitFileUtils.getDelimiter(this.fileLocation);
                    } catch (Exception e) {
                        CsvHelper.logger.debug("Exception in determining CSV delimiter ", e);
                    }
                }

                while (rowCount < rowLimit) {
                    if (lineIterator.hasNext()) {
                        line = lineIterator.nextLine();
                        columnsData = new ArrayList<String>();
                        int blankColumnValues = 0;
                        csvt = new CSVTokenizer(line, delimiter, enclosure, false);
                        while (csvt.hasMoreTokens()) {
                            String columnValue = csvt.nextToken();
                            columnsData.add(columnValue);

                            if (StringUtils.isBlank(columnValue)) {
                                blankColumnValues++;
                            }

                        }
                        // A line is kept only if at least one token is non-blank. Lines whose
                        // tokens are all blank, and lines with no tokens at all (0 == 0), are
                        // dropped and do not count toward rowLimit.
                        if (blankColumnValues != columnsData.size()) {
                            rowsData.add(columnsData);
                            rowCount++;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any open, read or tokenizing failure is only logged, and the rows gathered so far
            // are still returned.
            CsvHelper.logger.debug("Exception in CSV loadData()", e);
        }

        // The header line is one of the rowLimit rows counted above. With a header expected,
        // rowLimit 10 therefore yields at most 9 data rows.
        if (headerPresent && rowCount > 0) {
            header = rowsData.get(0);
            rowsData.remove(0);
        }

        return rowsData;
    }
}
