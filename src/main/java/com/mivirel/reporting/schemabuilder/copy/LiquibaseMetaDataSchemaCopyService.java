/*
 * Produces a target database's schema SQL by running a Liquibase changelog offline for the
 * target's dialect, then creates the tables and copies their data through inherited routines. The
 * generated SQL is split into statements and sorted into three lists. Creates, drops and
 * non-constraint alters form one ordered list; constraint-adding alters form a second; everything
 * except data changes forms a third. The ordered list runs first, then data is copied for the
 * table names left after replaying its creates and drops, constraints run if requested, and the
 * rest runs last. A failing statement is logged and skipped, and the run continues.
 */
package com.mivirel.reporting.schemabuilder.copy;

import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LiquibaseMetaDataSchemaCopyService extends MetaDataSchemaCopyService implements IMetaDataSchemaCopy {

    /**
     * Matched against upper-cased text; the leading space means a name that merely ends in
     * CASCADE, such as XCASCADE, is not cut.
     */
    private static final String CASCADE = " CASCADE";
    private static final String DROP_TABLE = "DROP TABLE";
    private static final String ALTER_TABLE = "ALTER TABLE";
    private static final String CREATE_TABLE = "CREATE TABLE";
    /**
     * Bracketed schema prefix stripped in extractTableName.
     */
    private static final String DBO = "[dbo].[";
    private final Logger LOG = LoggerFactory.getLogger(LiquibaseMetaDataSchemaCopyService.class);

    /**
     * Supplies the directory that holds the temporary changelog history file.
     */
    @Autowired
    private ReportingProperties reportingProperties;

    @Override
    public MetaDataSchemaCopyImplType getCopyImplType() {
        return MetaDataSchemaCopyImplType.LIQUIBASE;
    }

    /**
     * Statements come from Liquibase for the target's dialect instead of from a script file. The
     * create list also carries drops and non-constraint alters in source order, so the target goes
     * through the same create, drop and alter sequence that the changelog emits.
     */
    @Override
    protected void copyOrbTables(ConnectionDetail fromConnDetail, ConnectionDetail toConnDetail,
            boolean applyConstraints) throws IOException, SQLException {

        LOG.info("Started exporting tables...");
        // get all orb statements by using liquibase actions
        List<String> orbSstatements = getStatementsfromLiquibase(toConnDetail.getDialect());
        List<String> orbCreateStatements = getCreateStatements(orbSstatements);
        List<String> orbAlterStatements = getAlterStatements(orbSstatements);
        List<String> orbOtherStatements = getOtherStatements(orbSstatements);
        List<String> orbTableNames = getTableNames(orbCreateStatements);
        LOG.info("Preparing Database with tables...");
        runScripts(toConnDetail, orbCreateStatements);
        LOG.info("Copying tables started...");

        for (String tableName : orbTableNames) {
            if (!tableName.equalsIgnoreCase("ORB_PROPERTIES_FLAT")
                    && !tableName.equalsIgnoreCase("ORB_LOCALIZEDSTRING_FLAT")
                    && !tableName.equalsIgnoreCase("ORB_AUDIT") && !tableName.equalsIgnoreCase("ORB_AUDIT_DETAILS")
                    && !tableName.equalsIgnoreCase("ORB_AUDIT_EXTDETAILS")
                    && !tableName.equalsIgnoreCase("ORB_REPORT_STATS")) {
                LOG.debug("Copying table => {}", tableName);
                // Skips any name that extractTableName returned blank.
                if (StringUtils.isNotBlank(tableName)) {
                    copyTable(tableName, fromConnDetail, toConnDetail);
                }
            } else {
                LOG.debug("Skipping {} table", tableName);
            }
        }

        LOG.debug("Copying tables finished...");

        // Only ADD CONSTRAINT alters are held back until here; all other alters already ran with
        // the creates.
        if (applyConstraints) {
            LOG.info("Applying constraints for tables...");
            runScripts(toConnDetail, orbAlterStatements);
        }
        // Runs whether or not constraints were applied, and always after the data copy.
        runScripts(toConnDetail, orbOtherStatements);
        LOG.debug("Exporting tables completed...");
    }

    /**
     * Does nothing but log; this implementation runs no quartz-specific script.
     */
    @Override
    protected void copyQuartzTables(ConnectionDetail fromConnDetail, ConnectionDetail toConnDetail,
            boolean applyConstraints) throws IOException, SQLException {

        LOG.debug("QRTZ tables already copied(liquibase implementation)!");

    }

    /**
     * Replays creates and drops in order: a create appends the name, and a drop removes the first
     * exactly equal entry. E.g. creating public.t, dropping it with CASCADE, then creating it
     * again ends with [t]. A drop of a name that was never created changes nothing.
     */
    private List<String> getTableNames(List<String> createStatements) {
        LOG.debug("Getting table names from create statements...");

        List<String> tableNames = new ArrayList<>();
        for (String statement : createStatements) {
            LOG.trace("In getTableNames, getting name from script : {}", statement);
            if (statement.toUpperCase().startsWith(CREATE_TABLE))
                tableNames.add(extractTableName(statement));
            else if (statement.toUpperCase().startsWith(DROP_TABLE))
                tableNames.remove(extractTableName(statement));
        }
        return tableNames;
    }

    /**
     * For a create, cuts the name between the keyword and '('; for a drop, between the keyword and
     * CASCADE, or the end if there is no CASCADE. It then strips a [dbo].[ prefix, or a PUBLIC.
     * prefix in any letter case. E.g. DROP TABLE public.orb_user CASCADE gives public.orb_user,
     * then orb_user. Any other statement returns an empty string.
     */
    private String extractTableName(String statement) {
        String tableName = "";
        if (statement.toUpperCase().startsWith(CREATE_TABLE)) {
            tableName = statement.substring(statement.toUpperCase().indexOf(CREATE_TABLE) + CREATE_TABLE.length(),
                    statement.indexOf('(')).trim();
        } else if (statement.toUpperCase().startsWith(DROP_TABLE)) {
            if (statement.toUpperCase().contains(CASCADE))
                tableName = statement.substring(statement.toUpperCase().indexOf(DROP_TABLE) + DROP_TABLE.length(),
                        statement.toUpperCase().indexOf(CASCADE)).trim();
            else
                tableName = statement.substring(statement.toUpperCase().indexOf(DROP_TABLE) + DROP_TABLE.length()).trim();
        }
        if (tableName.startsWith(DBO)) {
            tableName = tableName.substring(tableName.indexOf(DBO) + DBO.length(), tableName.indexOf(']', DBO.length()));
        } else if (tableName.toUpperCase().startsWith("PUBLIC.")) {
            tableName = tableName.substring(tableName.indexOf('.') + 1);
        }
        return tableName;
    }

    /**
     * Takes only ALTER TABLE statements that contain ADD CONSTRAINT; getCreateStatements takes
     * every other alter, so the two lists never overlap.
     */
    private List<String> getAlterStatements(List<String> statements) {
        LOG.debug("Getting Alter statements...");
        List<String> alterStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getAlterStatements, checking for alters : {}", statement);
            if (statement.trim().toUpperCase().startsWith(ALTER_TABLE)
                    && statement.trim().toUpperCase().contains("ADD CONSTRAINT"))
                alterStatements.add(statement.trim());
        }

        return alterStatements;
    }

    /**
     * Runs each statement on its own. A SQLException is logged at debug level and the loop moves
     * on, so a failing drop or a statement the target rejects does not stop the statements after
     * it, and callers never see SQL failures from this method.
     */
    @Override
    protected void runScripts(ConnectionDetail conn, List<String> createStatements) {
        LOG.debug("In runScripts method, updating database...");
        for (String statement : createStatements) {
            LOG.trace("In runScripts, Running script => {}", statement);
            try {
                executeUpdate(conn, statement);
            } catch (SQLException e) {
                LOG.debug("SQLException => {}", e.getMessage());
            }
        }
    }

    /**
     * Excludes every statement another list covers, plus data changes (INSERT, UPDATE, DELETE,
     * COMMIT) and IF EXISTS blocks. What remains, such as CREATE INDEX, runs last.
     */
    private List<String> getOtherStatements(List<String> statements) {
        LOG.debug("Getting remaining statements like indexes...");
        List<String> otherStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getOtherStatements, checking for alters : {}", statement);
            if (!(statement.trim().toUpperCase().startsWith(ALTER_TABLE)
                    || statement.trim().toUpperCase().startsWith(CREATE_TABLE)
                    || statement.trim().toUpperCase().startsWith("INSERT INTO")
                    || statement.trim().toUpperCase().startsWith("COMMIT")
                    || statement.trim().toUpperCase().startsWith(DROP_TABLE)
                    || statement.trim().toUpperCase().startsWith("IF EXISTS")
                    || statement.trim().toUpperCase().startsWith("UPDATE")
                    || statement.trim().toUpperCase().startsWith("DELETE")))

                otherStatements.add(statement.trim());
        }

        return otherStatements;
    }

    private List<String> getStatementsfromLiquibase(String dialect) throws IOException {
        LOG.debug("In getStatementsFromFile, Reading data from stream.");
        String temporaryFilesDirectory = reportingProperties.getTemporaryFilesDirectory();
        String current = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Joins the temporary directory, a 14-digit timestamp and .csv with nothing in between, so
        // the configured directory must end with a separator for the file to land inside it.
        String changeLog = temporaryFilesDirectory + current + ".csv";
        BufferedReader br = new BufferedReader(new InputStreamReader(generateScript(dialect, changeLog), StandardCharsets.UTF_8));

        // Java 9 try form on an existing, effectively final variable; the reader is closed when
        // parsing ends.
        try (br) {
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
     * Runs the classpath master changelog against an offline database of the given type, so update
     * writes the SQL to a StringWriter instead of executing it. The text is returned as a UTF-8
     * stream held fully in memory.
     */
    private InputStream generateScript(String databaseType, String databaseChangeLog) throws IOException {
        Database currentDatabase = null;
        OfflineConnection offlineConnection = null;

        try {

            // An empty history file is created first; with an offline connection, Liquibase keeps
            // its applied-changeset history in this CSV, so an empty file means every changeset is
            // rendered. If the file already exists, only the log line is skipped.
            boolean createNewFile = new File(databaseChangeLog).createNewFile();
            if (createNewFile) {
                LOG.debug("{} file created successfully.", databaseChangeLog);
            }

            offlineConnection = new OfflineConnection(
                    "offline:" + databaseType + "?changeLogFile=" + databaseChangeLog, new ClassLoaderResourceAccessor());

            DatabaseFactory databaseFactory = DatabaseFactory.getInstance();
            // Picks the Liquibase Database implementation for the type named in the offline URL.
            currentDatabase = databaseFactory.findCorrectDatabaseImplementation(offlineConnection);
            try (StringWriter stringwriter = new StringWriter();
                    Liquibase liquibase = new Liquibase("db/changelog/db.changelog-master.yaml",
                            new ClassLoaderResourceAccessor(), currentDatabase)) {
                liquibase.update(new Contexts(), new LabelExpression(), stringwriter, false);
                // The text is copied out before the finally block deletes the history file and
                // closes the database.
                return IOUtils.toInputStream(stringwriter.toString(), StandardCharsets.UTF_8);
            }

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Cleanup runs on success and failure alike, so no history file is left behind after a
            // normal return.
            File sourceFilePath = new File(databaseChangeLog);
            if (sourceFilePath.exists()) {
                LOG.debug("Deleting changelog file {}", databaseChangeLog);
                Files.delete(sourceFilePath.toPath());
            }
            try {
                if (offlineConnection != null) {
                    offlineConnection.close();
                }
                if (currentDatabase != null) {
                    currentDatabase.close();
                }
                // Clears the shared DatabaseFactory instance, so the next call starts from a fresh
                // factory.
                DatabaseFactory.reset();
            } catch (DatabaseException e) {
                LOG.debug("failed close resources", e);
            }
        }

    }

    /**
     * Keeps, in source order, CREATE TABLE, DROP TABLE, and ALTER TABLE without ADD CONSTRAINT.
     * Column changes and drops therefore run interleaved with the creates, just as the changelog
     * emits them.
     */
    private List<String> getCreateStatements(List<String> statements) {
        LOG.debug("Getting Create statements...");
        List<String> createStatements = new ArrayList<>();

        for (String statement : statements) {
            LOG.trace("In getCreateStatements, checking for creates : {}", statement);
            if (statement.trim().toUpperCase().startsWith(CREATE_TABLE)
                    || statement.trim().toUpperCase().startsWith(DROP_TABLE) || (statement.trim().toUpperCase()
                            .startsWith(ALTER_TABLE) && !statement.trim().toUpperCase().contains("ADD CONSTRAINT")))
                createStatements.add(statement.trim());
        }

        return createStatements;
    }

}
