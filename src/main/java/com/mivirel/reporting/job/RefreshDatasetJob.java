/*
 * Runs as a Quartz job that reloads the staging table behind each logical table of a domain's main
 * logical model and then rebuilds the domain's dataset. executeJob marks the process running and
 * writes one history record per logical table, plus a final one for the dataset. It then loads
 * each table in its own transaction in FULL, APPEND or UPSERT mode. After each commit it saves the
 * node's cleared modified flag and new row count back to the metadata. A failed node is recorded
 * and skipped, but any node failure stops the dataset step and makes the job throw. removeComments
 * strips whole-line comments from user merge SQL on the UPSERT path.
 */
package com.mivirel.reporting.job;

import org.apache.commons.lang3.StringUtils;

import com.mivirel.reporting.dataset.loader.DataLoaderFactory;
import com.mivirel.reporting.dataset.loader.IDataLoader;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.services.DatasetRefreshHistoryService;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.DatasetRefreshHistory;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.DatabaseMetaDataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz will not start a second run of this job definition while one is still executing, so two
 * runs never load the same staging tables at once.
 */
@DisallowConcurrentExecution
@Component
public class RefreshDatasetJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(RefreshDatasetJob.class);

    @Autowired
    private RefreshDatasetService refreshDatasetService;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataLoaderFactory dataLoaderFactory;

    @Autowired
    private StagingDataService stagingDataService;

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    @Autowired
    private DatasetRefreshHistoryService datasetRefreshHistoryService;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
        // The merged map combines the job's and the trigger's data, and trigger entries win on
        // duplicate keys.
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");

        logger.info("Started Refresh dataset job. Job key=>{} and processId=>{}", context.getJobDetail().getKey(),
                processId);

        com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
        logger.info("Job status changed to RUNNING.");

        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

        Long domainId = orbitProcess.getMetaobjectId();
        logger.debug("domainId=>{}", domainId);

        // dataLoadMode may be null or blank. CHANGES_ONLY skips unmodified nodes, BY_TABLE or
        // blank keeps each node's own mode, and any other value overrides every node's mode
        // further down.
        String dataLoadMode = (String) orbitProcess.getJobParams().get("dataLoadMode");
        logger.debug("Data load mode =>{}", dataLoadMode);

        Domain domain = (Domain) metaObjectRepository.getOne(domainId);
        // The main logical model is found through the key stored in the domain's
        // MAIN_LOGICAL_MODEL_KEY property. Its logical tables drive both loops below, which must
        // see them in the same order.
        LogicalModel mainLogicalModel = domain.findLogicalModel((String) domain.getProperty("MAIN_LOGICAL_MODEL_KEY"));

        // Stays null until the history rows are created. The dataset step at the end runs only
        // when this is set and allNodesLoaded is still true.
        DatasetRefreshHistory datasetGenRecord = null;
        boolean allNodesLoaded = true;
        boolean modified = false;

        try {

            SqlDataSource stagingDataSource = this.stagingDataService.getStagingDatasource();
            DataSource dataSource = this.userDataSourceManager.getDataSource(stagingDataSource);

            //create records in DatasetRefreshHistory table
            List<DatasetRefreshHistory> historyList = new ArrayList<>();
            // One history record per logical table, in model order, then one for the dataset
            // itself, so the list holds the table count plus one entries.
            for (LogicalTable logicalTable : mainLogicalModel.getLogicalTables()) {
                DatasetRefreshHistory datasetRefreshHistory = new DatasetRefreshHistory(process, domain, logicalTable,
                        logicalTable.getDefaultLocaleName());
                historyList.add(datasetRefreshHistory);
            }

            datasetGenRecord = new DatasetRefreshHistory(process, domain, null, domain.getDefaultLocaleName() + "(Dataset)");
            historyList.add(datasetGenRecord);
            // The saved list replaces the unsaved one. The index lookup below relies on it keeping
            // the input order, so entry i matches the i-th logical table.
            historyList = datasetRefreshHistoryService.saveAll(historyList);

            // ind walks historyList in step with the logical tables, so every path through the
            // loop body must advance it exactly once. The two early-skip branches advance it
            // themselves, and the try block leaves it to its finally.
            int ind = 0;
            for (LogicalTable logicalTable : mainLogicalModel.getLogicalTables()) {
                DatasetRefreshHistory datasetRefreshHistory = historyList.get(ind);

                datasetRefreshHistory = datasetRefreshHistoryService.startLoadData(datasetRefreshHistory);

                DataNode dataNode = (DataNode) logicalTable.getProperty("DATA_NODE");
                // A node with staging disabled has no staging table to load, so its history entry
                // is closed at once. If it was modified, its stored row count is reset to 0 and
                // the flag cleared.
                boolean staging = dataNode.isStaging();
                if (!staging) {
                    datasetRefreshHistory.setMessage("Staging is disabled for this node. It processes along with the dataset query");
                    datasetRefreshHistory = datasetRefreshHistoryService.endLoadData(datasetRefreshHistory);


                    if (dataNode.isModified()) {
                        dataNode.setTotalRows(0);
                        dataNode.setModified(false);

                        logicalTable.setProperty("DATA_NODE", dataNode);
                        logicalTable = this.metaObjectRepository.save(logicalTable);
                    }
                    ind++;

                    logger.info("{} node is skipping to load because staging is not enabled for this " +
                            "node", logicalTable.getDefaultLocaleName());
                    continue;
                }

                if (dataNode.isModified()) {
                    modified = true;
                }

                // In CHANGES_ONLY mode only modified nodes are reloaded. For example, with three
                // staged nodes of which one is modified, two are recorded as skipped and one is
                // loaded.
                if ("CHANGES_ONLY".equals(dataLoadMode) && !dataNode.isModified()) {
                    datasetRefreshHistory.setMessage("Skipped loading data because of 'Changes Only' option " +
                            "selected");
                    datasetRefreshHistory = datasetRefreshHistoryService.endLoadData(datasetRefreshHistory);
                    logger.info("{} node is skipping to load because it is already loaded", dataNode.getName());

                    ind++;
                    continue;
                }

                logger.info("");
                logger.info("About to start data loading for the node {}", dataNode.getName());
                logger.info("---------------------------------------------------------------------");

                //set data refresh date as last refresh date of the domain
                if (dataNode instanceof SqlNode) {
                    SqlNode sqlNode = (SqlNode) dataNode;
                    sqlNode.setLastRefreshDate(domain.getLastRefreshDate() != null ? domain.getLastRefreshDate() :
                            new Date());
                }

                String mainTableName = dataNode.getTableName();

                Connection conn = null;
                boolean autoCommit = false;
                try {
                    conn = dataSource.getConnection();

                    // The original auto-commit setting is kept so the finally block can restore
                    // it. Auto-commit is turned off so that a node's delete, load and merge
                    // statements are committed or rolled back together.
                    autoCommit = conn.getAutoCommit();
                    conn.setAutoCommit(false);

                    this.logger.info("Connector type=>{}", dataNode.getConnectorType());

                    IDataLoader loader = this.dataLoaderFactory.getDataLoader(dataNode.getConnectorType().toLowerCase());

                    this.logger.debug("Data loading mode=>{}", dataNode.getDataLoadSyncMode());
                    String loadMode = dataNode.getDataLoadSyncMode();

                    // The effective mode is the node's own sync mode unless the job gives a
                    // concrete mode. For example, a node set to APPEND run with job mode FULL
                    // loads as FULL, while job mode BY_TABLE, CHANGES_ONLY or blank leaves it as
                    // APPEND. A value matching none of the branches below loads nothing but still
                    // counts the rows and commits.
                    if (StringUtils.isNotBlank(dataLoadMode) && !"BY_TABLE".equals(dataLoadMode) && !"CHANGES_ONLY"
                            .equals(dataLoadMode)) {
                        loadMode = dataLoadMode;
                    }

                    datasetRefreshHistory.setRefreshType(loadMode);
                    datasetRefreshHistory = datasetRefreshHistoryService.save(datasetRefreshHistory);

                    logger.info("Data loading mode is set to {}", loadMode);

                    int loadedRecordCount = 0;
                    long startTime = System.nanoTime();

                    // A modified node's main table is dropped and recreated through the staging
                    // service before any rows are loaded.
                    if (dataNode.isModified()) {
                        this.stagingDataService.dropAndCreateTable(dataNode, false);
                    }

                    // FULL empties the main table with DELETE inside the open transaction, then
                    // bulk-loads every row, so a failure after the delete is rolled back with it.
                    if ("FULL".equals(loadMode)) {


                        // delete all the records
                        try (Statement stmt = conn.createStatement()) {
                            logger.info("About to delete all the rows from the table {}", mainTableName);
                            stmt.execute("DELETE FROM " + mainTableName);
                            logger.info("Deleted all the rows successfully.");

                            DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
                        }

                        logger.info("About to insert rows in {} table using bulk load(Jdbc loader) method", mainTableName);
                        loadedRecordCount = loader.loadData(dataNode, conn);
                        logger.info("{} rows loaded", loadedRecordCount);
                    } else if ("APPEND".equals(loadMode)) {

                        // APPEND adds the loaded rows to whatever the main table already holds,
                        // without clearing it first.
                        logger.info("About to append rows in {} table using bulk load(Jdbc loader) method", mainTableName);
                        loadedRecordCount = loader.loadData(dataNode, conn);
                        logger.info("{} rows loaded", loadedRecordCount);
                    } else if ("UPSERT".equals(loadMode)) {
                        // UPSERT needs primary key columns to match staged rows with existing
                        // ones. Without them the node fails here and is recorded as an error.
                        if (CollectionUtils.isEmpty(dataNode.getPrimaryKeyColumns())) {
                            throw new RuntimeException("Primary key column is required for Incremental data load");
                        }

                        // The staging table name is the main table name with a _TEMP suffix, for
                        // example SALES becomes SALES_TEMP.
                        String stagingTableName = dataNode.getTableName() + "_TEMP";

                        // A modified node gets a newly created staging table; otherwise the
                        // existing one is only emptied.
                        boolean createStagingTable = dataNode.isModified();
                        //drop or truncate staging table
                        try (Statement stmt = conn.createStatement()) {

                            if (dataNode.isModified()) {
                                stmt.executeUpdate("DROP TABLE  " + stagingTableName);
                                logger.info("staging table {} dropped successfully", stagingTableName);
                            } else {
                                stmt.executeUpdate("TRUNCATE TABLE  " + stagingTableName);
                                logger.info("staging table {} dropped successfully", stagingTableName);
                            }

                            DatabaseMetaDataUtils.printWarningsFromStatement(stmt);

                        } catch (Exception ex) {
                            modified = true;
                            // Any failure to drop or truncate, such as the staging table not
                            // existing yet, forces the table to be created below.
                            createStagingTable = true;
                            logger.info("error when dropping/truncating staging table {}, ERROR=>{}", stagingTableName, ex.getMessage());

                        }

                        //create new staging table
                        if (createStagingTable) {
                            logger.info("About to create staging table {}", stagingTableName);

                            try (Statement stmt = conn.createStatement()) {
                                // Selecting with the always-false condition 1=2 copies the main
                                // table's columns into the new staging table without copying any
                                // rows.
                                stmt.executeUpdate("CREATE TABLE  " + stagingTableName + " AS SELECT * FROM " + mainTableName + " " +
                                        "WHERE 1=2");

                                logger.info("{} table created successfully", stagingTableName);

                                DatabaseMetaDataUtils.printWarningsFromStatement(stmt);

                                dataNode.setStagingTableName(stagingTableName);
                            }
                        }


                        //load data into the staging table using bulk load method
                        String mergeSql = null;
                        // In this branch the staging table is loaded and the user's commands are
                        // run as given, with whole-line comments removed.
                        if (dataNode.isEnableCustomMergeSqlCommands() && StringUtils.isNotBlank(dataNode.getMergeSqlCommands())) {
                            // The node's table name is pointed at the staging table so the loader
                            // writes there, then set back. The finally block sets it back again in
                            // case loading throws.
                            dataNode.setTableName(stagingTableName);
                            loadedRecordCount = loader.loadData(dataNode, conn);
                            logger.info("{} rows loaded into staging table", loadedRecordCount);
                            dataNode.setTableName(mainTableName);

                            //take commands from the user
                            mergeSql = removeComments(dataNode.getMergeSqlCommands());

                        } else {
                            // The node returned here, with its primary key and incremental columns
                            // set, is the one that fills the merge template below.
                            DataNode dNode = this.refreshDatasetService.setPrimaryKeyAndIncrementalColumns(dataNode);

                            //load into the staging table
                            dataNode.setTableName(stagingTableName);
                            loadedRecordCount = loader.loadData(dataNode, conn);

                            logger.info("{} rows loaded into staging table", loadedRecordCount);

                            //reset current table name
                            dataNode.setTableName(mainTableName);

                            // The template is chosen by the staging database's dialect type in
                            // lower case, so a dialect type of ABC selects abc.ftl.
                            String templateName = stagingDataSource.getDialectType().toLowerCase() + ".ftl";
                            mergeSql = this.refreshDatasetService.getMergeSql(templateName, dNode);
                        }

                        logger.info("Merge sql command");
                        logger.info(mergeSql);

                        // Statements are split on every semicolon and run in order in the same
                        // transaction. Blank pieces, such as the one after a trailing semicolon,
                        // are skipped, so "UPDATE a; INSERT b;" runs two statements.
                        String[] sqls = mergeSql.split(";");

                        for (String sql : sqls) {
                            if (StringUtils.isBlank(sql)) {
                                continue;
                            }
                            logger.info("About to execute query from merge sql commands=>{}", sql);

                            try (Statement stmt = conn.createStatement()) {
                                stmt.executeUpdate(sql);
                                logger.debug("Statement executedsql=>{}", sql);

                                DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
                            }

                        }

                        logger.info("Data merge is done successfully.");

                        //clear all the records from the staging table
                        try (Statement stmt = conn.createStatement()) {

                            // The staging rows are no longer needed once merged. A failure to
                            // truncate is only logged and does not fail the node.
                            stmt.executeUpdate("TRUNCATE TABLE  " + stagingTableName);
                            logger.info("{} dropped successfully", stagingTableName);

                            DatabaseMetaDataUtils.printWarningsFromStatement(stmt);

                        } catch (Exception ex) {
                            logger.error("Error when truncating staging table", ex);
                        }
                    }

                    // The row count is read from the main table inside the transaction, before the
                    // commit, so it matches the rows being committed.
                    int newRecordCount = this.stagingDataService.getTableRowCount(conn, mainTableName);
                    dataNode.setTotalRows(newRecordCount);

                    logger.info("About to commit the changes");
                    conn.commit();
                    logger.info("Table {} data refreshed successfully", mainTableName);

                    //set that this node is loaded fully
                    dataNode.setModified(false);

                    // The cleared modified flag and the new row count are saved to the metadata
                    // after the data commit.
                    logicalTable.setProperty("DATA_NODE", dataNode);
                    // Because this save comes only after a successful commit, a node that fails
                    // keeps its modified flag and is reloaded on a later run, even in CHANGES_ONLY
                    // mode.
                    logicalTable = this.metaObjectRepository.save(logicalTable);

                    long endTime = System.nanoTime();

                    // The elapsed time covers loading, merging, counting, committing and saving
                    // the metadata. It is converted from nanoseconds to whole milliseconds,
                    // dropping any remainder.
                    long elapsedTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);

                    logger.info("Time elapsed {} ms", elapsedTimeInMillis);
                    logger.info("---------------------------------------------------------------------");

                    logger.info("---------------------------------------------------------------------");

                    datasetRefreshHistory.setMessage("Done");
                    datasetRefreshHistory = datasetRefreshHistoryService.endLoadData(datasetRefreshHistory);
                } catch (Exception ex) {
                    // A failing node is marked as an error and rolled back, and the loop moves on
                    // to the next table. allNodesLoaded being false later blocks the dataset step.
                    allNodesLoaded = false;
                    String errorMessage = "Error when populating node=>" + ex.getMessage();
                    datasetRefreshHistory = datasetRefreshHistoryService.errorLoadData(datasetRefreshHistory, errorMessage);


                    logger.error("Error when loading data into table=>" + dataNode.getName(), ex);

                    try {
                        conn.rollback();
                    } catch (Exception ex2) {

                    }
                    // continue still runs the finally block, which advances ind for this node.
                    continue;
                } finally {
                    if (conn != null) {
                        try {
                            // Restores the auto-commit setting captured earlier before the
                            // connection is closed. Errors here are ignored so the close still
                            // happens.
                            conn.setAutoCommit(autoCommit);
                        } catch (SQLException throwables) {

                        }
                    }

                    DbUtils.closeQuietly(conn);
                    dataNode.setTableName(mainTableName);
                    ind++;
                }
            }
        } catch (Exception ex) {
            // Any exception that escapes the per-node handling ends the job here, without the
            // dataset step. This includes exceptions from getting the staging datasource or saving
            // the history records.
            logger.error("Error when getting datasource", ex);
            throw new RuntimeException("Staging datasource is not found", ex);
        }

        if (datasetGenRecord != null) {
            // If any node failed, the dataset record is marked as an error without trying the
            // refresh, and the job fails.
            if (!allNodesLoaded) {
                String errorMessage = "Skipped populating data in dataset due to some of the failed nodes";
                datasetGenRecord = datasetRefreshHistoryService.errorLoadData(datasetGenRecord, errorMessage);
                throw new RuntimeException("Failed to load some of the nodes.");
            }


            try {
                datasetGenRecord = datasetRefreshHistoryService.startLoadData(datasetGenRecord);

                // The dataset is rebuilt from the main logical model only after every staged node
                // has loaded, using the same job-level load mode.
                refreshDatasetService.refreshDataSet(mainLogicalModel, dataLoadMode);

                logger.info("Dataset refresh done successfully.");

                datasetGenRecord.setMessage("Done");
                datasetGenRecord = datasetRefreshHistoryService.endLoadData(datasetGenRecord);
            } catch (RuntimeException | DataSourceConnectionFailedException | SQLException | OrbitMetadataException |
                    QueryExecutorCreationException | OrbitQueryExecutionException ex) {
                // Failures are recorded on the dataset history record and then rethrown so the job
                // itself fails.
                String errorMessage = "Error when populating data into dataset=>" + ex.getMessage();
                datasetGenRecord = datasetRefreshHistoryService.errorLoadData(datasetGenRecord, errorMessage);


                logger.info("Error when refreshing dataset", ex);
                throw new RuntimeException("Error when refreshing dataset. ERROR=>", ex);
            }
        }

        logger.info("Dataset refresh job completed.");
    }

    /**
     * Keeps each line as written, indentation included, unless its trimmed form is blank or starts
     * with -- or #. A comment after code on the same line is kept. For example, "-- note", "UPDATE
     * t SET x=1;" and an empty line give only "UPDATE t SET x=1;" followed by the platform line
     * separator.
     */
    private String removeComments(String content) throws IOException {

        BufferedReader reader = new BufferedReader(new StringReader(content));
        StringBuffer result = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            if (StringUtils.isNoneBlank(trimmed)) {
                if (!trimmed.startsWith("--") && !trimmed.startsWith("#")) {
                    result.append(line).append(System.lineSeparator());
                }
            }
        }

        return result.toString();
    }
}
