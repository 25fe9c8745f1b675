/*
 * Builds a target database's schema from packaged SQL scripts and fills it with table data through
 * the inherited copy routines. For each of two script families, the file path comes from the
 * target connection's scripts directory. The file is split into statements, which are sorted into
 * create, alter and remaining lists, and table names are taken from the creates. Creates run
 * first, then rows are copied table by table, and alters run only when constraints are requested;
 * the orb path alters after copying and the quartz path alters before. Remaining statements, such
 * as indexes, run last.
 */
package com.mivirel.reporting.schemabuilder.copy;

import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for creating and copying schema using JDBC APIs
 *
 */

@Service
public class JDBCMetaDataSchemaCopyService extends MetaDataSchemaCopyService implements IMetaDataSchemaCopy {

    private final Logger LOG = LoggerFactory.getLogger(JDBCMetaDataSchemaCopyService.class);

    /**
     * Injected loader shared by both copy paths; its file path is set just before each getResource
     * call, so those two calls must stay paired and in that order.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    @Override
    public MetaDataSchemaCopyImplType getCopyImplType() {
        return MetaDataSchemaCopyImplType.JDBC;
    }

    /**
     * Bracketed schema prefix stripped from table names, e.g. [dbo].[ORB_USER] becomes ORB_USER.
     */
    private static final String DBO = "[dbo].[";
    /**
     * Upper-case prefix that is compared against upper-cased statements, so the match ignores
     * letter case.
     */
    private static String createTable = "CREATE TABLE";

    /**
     * Builds scripts/<dir>/schema.sql, e.g. dir x gives scripts/x/schema.sql.
     */
    private String getSchemaFilePath(String dir) {
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append("scripts/");
        fileBuilder.append(dir);
        fileBuilder.append("/" + "schema" + ".sql");
        String file = fileBuilder.toString();
        LOG.info("schema script path for is {}", file);
        return file;
    }

    /**
     * Same layout as getSchemaFilePath, but the file name is quartz.sql.
     */
    private String getQuartzFilePath(String dir) {
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append("scripts/");
        fileBuilder.append(dir);
        fileBuilder.append("/" + "quartz" + ".sql");
        String file = fileBuilder.toString();
        LOG.info("quartz script path is {}", file);
        return file;
    }

    /**
     * Creates the orb tables on the target from the schema script and copies their rows from the
     * source. It then applies constraints if asked and runs the remaining statements last.
     */
    @Override
    protected void copyOrbTables(ConnectionDetail fromConnDetail, ConnectionDetail toConnDetail, boolean applyConstraints) throws IOException, SQLException {

        LOG.info("Started exporting orb tables...");

        // The script is chosen by the target's scripts directory, so the DDL matches the
        // destination connection and not the source.
        resourceLoader.setFilePath(getSchemaFilePath(toConnDetail.getScriptsDir()));
        try (InputStream inputStream = resourceLoader.getResource()) {
            // A single parsed statement list feeds every classifier below; table names come only
            // from the create statements.
            List<String> orbSstatements = getStatementsFromFile(inputStream);
            List<String> orbCreateStatements = getCreateStatements(orbSstatements);
            List<String> orbAlterStatements = getAlterStatements(orbSstatements);
            List<String> orbOtherStatements = getOtherStatements(orbSstatements);
            List<String> orbTableNames = getTableNames(orbCreateStatements);

            LOG.info("Preparing Database with orb tables...");
            // Tables must exist on the target before any row is copied into them.
            runScripts(toConnDetail, orbCreateStatements);

            LOG.info("Copying orb tables started...");
            for (String tableName : orbTableNames) {
                // These six tables are still created and still receive their alter and remaining
                // statements, but their rows are not copied.
                if (!tableName.equalsIgnoreCase("ORB_PROPERTIES_FLAT")
                        && !tableName.equalsIgnoreCase("ORB_LOCALIZEDSTRING_FLAT")
                        && !tableName.equalsIgnoreCase("ORB_AUDIT") && !tableName.equalsIgnoreCase("ORB_AUDIT_DETAILS")
                        && !tableName.equalsIgnoreCase("ORB_AUDIT_EXTDETAILS")
                        && !tableName.equalsIgnoreCase("ORB_REPORT_STATS")) {
                    copyTable(tableName, fromConnDetail, toConnDetail);
                } else {
                    LOG.debug("Skipping {} table", tableName);
                }
            }
            LOG.debug("Copying orb tables finished...");
            // Without constraints, the target gets only the create and remaining statements.
            if (applyConstraints) {
                LOG.info("Applying constraints for orb tables...");
                runScripts(toConnDetail, orbAlterStatements);
            }
            // Runs in every case and after the data copy, so statements such as index creation act
            // on tables that are already filled.
            runScripts(toConnDetail, orbOtherStatements);

            LOG.debug("Exporting orb tables completed...");

        }
    }

    /**
     * Same flow as copyOrbTables, but for the quartz script: every table's rows are copied, and
     * constraints are applied before copying, so the copied rows must already satisfy them.
     */
    @Override
    protected void copyQuartzTables(ConnectionDetail fromConnDetail, ConnectionDetail toConnDetail, boolean applyConstraints) throws IOException, SQLException {

        LOG.info("Started exporting qrtz tables...");

        resourceLoader.setFilePath(getQuartzFilePath(toConnDetail.getScriptsDir()));
        try (InputStream is = resourceLoader.getResource()) {
            List<String> qrtzStatements = getStatementsFromFile(is);
            List<String> qrtzCreateStatements = getCreateStatements(qrtzStatements);
            List<String> qrtzAlterStatements = getAlterStatements(qrtzStatements);
            List<String> qrtzOtherStatements = getOtherStatements(qrtzStatements);
            // Receives all statements, not only the creates; getTableNames keeps only those that
            // start with CREATE TABLE, so the result is the same.
            List<String> qrtzTableNames = getTableNames(qrtzStatements);

            LOG.info("Preparing Database with quartz tables...");
            runScripts(toConnDetail, qrtzCreateStatements);
            if (applyConstraints) {
                LOG.info("Applying constraints for quartz tables...");
                runScripts(toConnDetail, qrtzAlterStatements);
            }
            LOG.info("Copying qrtz tables...");
            for (String tableName : qrtzTableNames)
                copyTable(tableName, fromConnDetail, toConnDetail);

            LOG.debug("Copying qrtz tables finished...");
            // Remaining statements run only after all rows are copied.
            runScripts(toConnDetail, qrtzOtherStatements);

            LOG.debug("Exporting qrtz tables completed...");
        }

    }

    /**
     * Takes the text between CREATE TABLE and the first '(' as the name. E.g. CREATE TABLE
     * [dbo].[ORB_USER] (ID INT) gives [dbo].[ORB_USER], which becomes ORB_USER once the prefix and
     * the closing bracket are cut. Statements must already be trimmed, because the prefix test
     * uses startsWith, and must contain '(', or substring throws StringIndexOutOfBoundsException.
     */
    private List<String> getTableNames(List<String> createStatements) {
        LOG.debug("Getting table names from create statements...");
        String tableName;
        List<String> tableNames = new ArrayList<>();
        for (String statement : createStatements) {
            LOG.trace("In getTableNames, getting name from script : {}", statement);
            if (statement.toUpperCase().startsWith(createTable)) {
                tableName = statement.substring(statement.toUpperCase().indexOf(createTable) + createTable.length(), statement.indexOf('(')).trim();
                if (tableName.startsWith(DBO)) {
                    tableName = tableName.substring(tableName.indexOf(DBO) + DBO.length(), tableName.indexOf(']', DBO.length()));
                }
                tableNames.add(tableName);
            }
        }
        return tableNames;
    }

    /**
     * Keeps, in script order, the trimmed statements that start with ALTER TABLE in any letter
     * case.
     */
    private List<String> getAlterStatements(List<String> statements) {
        LOG.debug("Getting Alter statements...");
        List<String> alterStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getAlterStatements, checking for alters : {}", statement);
            if (statement.trim().toUpperCase().startsWith("ALTER TABLE"))
                alterStatements.add(statement.trim());
        }

        return alterStatements;
    }

    /**
     * Keeps what neither the other lists nor the data copy cover, such as CREATE INDEX; inserts,
     * commits, drops and IF EXISTS blocks are never run by this class.
     */
    private List<String> getOtherStatements(List<String> statements) {
        LOG.debug("Getting remaining statements like indexes...");
        List<String> otherStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getOtherStatements, checking for alters : {}", statement);
            if (!(statement.trim().toUpperCase().startsWith("ALTER TABLE")
                    || statement.trim().toUpperCase().startsWith(createTable)
                    || statement.trim().toUpperCase().startsWith("INSERT INTO")
                    || statement.trim().toUpperCase().startsWith("COMMIT")
                    || statement.trim().toUpperCase().startsWith("DROP TABLE")
                    || statement.trim().toUpperCase().startsWith("IF EXISTS")))

                otherStatements.add(statement.trim());
        }

        return otherStatements;
    }

    private List<String> getStatementsFromFile(InputStream is) throws IOException {
        LOG.debug("In getStatementsFromFile, Reading data from stream.");
        // InputStreamReader is built without a charset, so the script is decoded with the platform
        // default.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder stringBuilder = new StringBuilder();
            LOG.trace("Cleaning input file...");
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("--") && !line.startsWith("/*"))
                    stringBuilder.append(line + "\n");
            }
            String sqlSource = stringBuilder.toString();
            sqlSource = sqlSource.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", "");
            String sqlCommands[] = sqlSource.split("(?m);\\s*$");

            List<String> commands = new ArrayList<>();

            for (String com : sqlCommands) {
                LOG.trace("Adding {} statement to list.", com);
                commands.add(com.trim());
            }

            return commands;
        }
    }

    /**
     * Trims and keeps, in order, the statements that start with CREATE TABLE in any letter case.
     */
    private List<String> getCreateStatements(List<String> statements) {
        LOG.debug("Getting Create statements...");
        List<String> createStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getCreateStatements, checking for creates : {}", statement);
            if (statement.trim().toUpperCase().startsWith(createTable))
                createStatements.add(statement.trim());
        }

        return createStatements;
    }

}
