package com.mivirel.reporting.cpm.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class for Financial cube
 */
@Component
public class CpmHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(CpmHelper.class);

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    /**
     * Get finance cube data source connection
     *
     * @param financeCube financial cube definition
     * @return dataSource data source for given finance cube
     */
    public DataSource getCubeDataSource(FinanceCube financeCube) throws OrbitConnectionPoolCreationException {
        // The cube must not be null; its name is logged before the data source is looked up.
        LOGGER.info("Datasource for finance cube : {}", financeCube.getName());

        DataSource ds = null;

        // The pool is looked up by the cube's data source. A lookup failure is thrown as
        // OrbitConnectionPoolCreationException.
        ds = userDataSourceManager.getDataSource(financeCube.getDataSource());

        return ds;
    }

    /**
     * Convert input object to long value
     *
     * @param input value in Object type
     * @return output value in Long data type
     */
    public static Long convertToLong(Object input) {
        Long l = null;

        if (input instanceof Long)
            l = (Long) input;
        else if (input instanceof BigDecimal)
            l = ((BigDecimal) input).longValue();

        return l;
    }

    /**
     * Convert input object to integer value
     *
     * @param input value in Object type
     * @return output value in Integer data type
     */
    public static Integer convertToInteger(Object input) {
        Integer l = null;

        // Integer, BigDecimal and Long are converted, and anything else returns null. A Long keeps
        // only its low 32 bits, so 3000000000L gives -1294967296.
        if (input instanceof Integer)
            l = (Integer) input;
        else if (input instanceof BigDecimal)
            l = ((BigDecimal) input).intValue();
        else if (input instanceof Long)
            l = ((Long) input).intValue();

        return l;
    }

    /**
     * Convert input object to double value
     *
     * @param input value in Object type
     * @return output value in Double data type
     */
    public static Double convertToDouble(Object input) {
        Double l = null;

        // Only Double and BigDecimal are converted. Float, Integer and null return null.
        if (input instanceof Double)
            l = (Double) input;
        else if (input instanceof BigDecimal)
            l = ((BigDecimal) input).doubleValue();

        return l;
    }


    /**
     * Get finance cube data
     *
     * @param financeCube Finance cube definition
     * @param query       Query string to execute
     * @param parameters  Parameters of query string
     * @return rows Data results data
     */
    public List<Map<String, Object>> getCubeDimensionQueryResults(FinanceCube financeCube, String query, Object... parameters) throws FinanceCubeDataException {

        List<Map<String, Object>> rows = null;
        DataSource ds;
        ICubeDataSourceManager cubeDataSourceManager;

        try {
            // A failed pool lookup is rethrown as FinanceCubeDataException, so callers handle only
            // one checked type.
            ds = getCubeDataSource(financeCube);
        } catch (OrbitConnectionPoolCreationException e) {
            throw new FinanceCubeDataException("Error while getting finance cube datasource connection pool", e);
        }
        // A new manager wraps the data source on every call. None is cached between queries.
        cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);

        try {
            LOGGER.info("Query : {}", query);
            // Each bind parameter is logged on its own line at info level, in the order it is
            // bound.
            for (Object param : parameters)
                LOGGER.info("parameter : {} ", param);

            rows = cubeDataSourceManager.executeQuery(query, parameters);

            return rows;
        } catch (CubeDataSourceManagerException e) {
            throw new FinanceCubeDataException("Error while executing query ", e);
        }
    }

    /**
     * Append single quote (')
     **/
    public static String quote(Object s) {
        // String.valueOf is used, so quote(5) gives '5' and quote(null) gives 'null'.
        return '\'' + String.valueOf(s) + '\'';
    }

    /**
     * Convert csv content to list of objects
     */
    public static List<Object> convertCsvToList(String csvContent) {
        List<Object> jList = null;
        // With an empty schema and a header, the first CSV line supplies the column names. Each
        // later line becomes one Map keyed by those names.
        CsvSchema csvSchema = CsvSchema.emptySchema().withHeader();
        CsvMapper csvMapper = new CsvMapper();

        try {
            jList = csvMapper.readerFor(Map.class).with(csvSchema).readValues(csvContent).readAll();
        } catch (IOException e) {
            // On a read failure the error is only logged, and the method returns null rather than
            // an empty list.
            LOGGER.error("Error while converting csv to list", e);
        }

        return jList;
    }

    /**
     * Convert list of objects to csv content (in binary format)
     */
    public static byte[] convertListToCsv(List<Map<String, Object>> rows) {
        byte[] csvBytes = null;
        CsvSchema schema = null;

        try {
            CsvSchema.Builder schemaBuilder = CsvSchema.builder();

            // Columns come from the key order of the first row only. For a null or empty list the
            // schema stays null.
            if (rows != null && !rows.isEmpty()) {

                for (String col : rows.get(0).keySet()) {
                    schemaBuilder.addColumn(col);
                }

                // A header line is written first, and lines end with the platform's separator.
                schema = schemaBuilder.build().withLineSeparator(System.lineSeparator()).withHeader();

            }

            CsvMapper mapper = new CsvMapper();

            csvBytes = mapper.writer(schema).writeValueAsBytes(rows);

            return csvBytes;
        } catch (JsonProcessingException e) {
            // Write failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert list of objects to csv content (in string)
     */
    public static String convertListToCsvStr(List<Map<String, Object>> rows) {
        String csvString = null;
        CsvSchema schema = null;

        try {
            CsvSchema.Builder schemaBuilder = CsvSchema.builder();

            if (rows != null && !rows.isEmpty()) {

                for (String col : rows.get(0).keySet()) {
                    schemaBuilder.addColumn(col);
                }

                // Same schema rules as convertListToCsv: the first row's keys, a header line, and
                // the platform line separator.
                schema = schemaBuilder.build().withLineSeparator(System.lineSeparator()).withHeader();

            }

            CsvMapper mapper = new CsvMapper();

            csvString = mapper.writer(schema).writeValueAsString(rows);

            return csvString;
        } catch (JsonProcessingException e) {
            // Write failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replace INDIRECT FUNCTION
     * Replace "INDIRECT(content)" with "content"
     */
    public static String replaceIndirectFunction(String formula) {
        String indirectContent = null;
        String indirectText = null;
        String indirectSubStr = null;

        // Example: "=SUM(INDIRECT(A1))" gives "=SUM(A1)". The loop runs until no INDIRECT is found
        // anywhere in the formula.
        int indirectIndex = formula.indexOf("INDIRECT");
        while (indirectIndex >= 0) {
            indirectSubStr = formula.substring(indirectIndex);
            // The text ends at the first ")" after the name, so the call's content is cut at its
            // first closing parenthesis.
            indirectText = indirectSubStr.substring(0, indirectSubStr.indexOf(")") + 1);
            indirectContent = indirectText.substring(indirectText.indexOf("(") + 1, indirectText.lastIndexOf(")"));
            // String.replace changes every identical INDIRECT(...) at once, not only the one
            // found.
            formula = formula.replace(indirectText, indirectContent);
            indirectIndex = formula.indexOf("INDIRECT");
        }

        return formula;
    }
}
