/*
 * Reads an XML file, gathers the distinct trimmed text of every objectKey element and reports
 * which of those keys already exist in orb_meta_object. The keys go into a scratch table tagged
 * with the process id. That table is joined against orb_meta_object, and the matches are logged as
 * one error message. The scratch table is created at the start of each call and dropped in a
 * finally block, under one fixed name. Its column types depend on the configured database
 * platform. Failures are logged, never thrown to the caller.
 */
package com.mivirel.reporting.services;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 1. Validate The ORB file for duplicate obj_key
 *
 * 2. Inserts all objectKey values into a temporary table along with the
 * process_id.
 *
 * 3. Identifies duplicate keys within this temporary table by comparing against
 * the orb_meta_object table
 *
 * 4. Counts and logs any duplicate objectKey entries found
 *
 * 5. Temporary table is then cleaned up (dropped)
 *
 */
@Service
public class ORBFileValidationService {

    private final Logger logger = LoggerFactory.getLogger(ORBFileValidationService.class);

    @Autowired
    private DataSource datasource;

    /**
     * Matched by substring in getCreateTableQuery to pick column types for the scratch table.
     */
    @Value("${spring.jpa.database-platform}")
    private String platform;

    /**
     * One fixed name for every call: create table fails if a table with this name already exists
     * when a call starts.
     */
    private static final String TABLENAME = "orb_obj_temp";

    /**
     * Parse errors and SQL errors end in a log entry; nothing is thrown or returned, so callers
     * learn of duplicates only through the error log.
     */
    public void validate(final String filePath, final Long processId) {

        logger.debug("Started validating ORB file at :{}", filePath);

        File file = new File(filePath);
        List<String> listofObjKeysFromXML = new ArrayList<>();
        List<String> duplicates = new ArrayList<>();
        // Step 1: Parse XML file and extract the distinct objectKey values
        try {
            // If parsing throws, the list stays empty and the database step below is skipped
            // entirely.
            listofObjKeysFromXML = getListofObjKeysFromXML(file);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            logger.error("Unable to parse ORB file at :{}", filePath);
        }
        try {
            // A file with no objectKey elements creates no scratch table and opens no connection.
            if (!listofObjKeysFromXML.isEmpty()) {
                // Step 2 & 3: Insert objectKeys to DB and identify duplicates by
                // comparing against existing records
                try (Connection con = datasource.getConnection()) {
                    // With a null connection, duplicates stays empty, so nothing further is
                    // logged.
                    if (con != null) {
                        duplicates = extractByInsertingobjKeysToDB(listofObjKeysFromXML, processId, con);
                    } else {
                        logger.error("Connection is null in ORB file validation :{}", filePath);
                    }
                    if (!duplicates.isEmpty()) {
                        StringBuilder message = new StringBuilder();
                        // For duplicates A and B this yields a count line of 2, a "Duplicates:"
                        // line, then A and B, each on its own line.
                        message.append("Duplicate obj_keys found in validation : " + duplicates.size() + "\n");
                        message.append("Duplicates: \n");
                        for (String string : duplicates) {
                            message.append(string+"\n");
                        }
                        String msg = message.toString();
                        logger.error(msg);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("error occurred while validating ORB file :{}", ex.toString());
        } catch (Exception ex) {
            logger.error("Error at validating ORB file :{}", ex.toString());
        }
    }

    /**
     * Runs create, insert, join and drop in that order on one connection. If the create fails, the
     * exception propagates before the try, so no drop is attempted. The returned list comes from a
     * HashSet, so its order is not defined.
     */
    private List<String> extractByInsertingobjKeysToDB(final List<String> listofObjKeysFromXML, final Long processId, final Connection con) throws SQLException {
        // Step 1: Create tmp table to insert objKeys
        final String createSql = getCreateTableQuery();
        final String dropSql = "drop table " + this.TABLENAME;
        // Step 2: Insert objKeys to tmp table with process_id
        List<String> duplicates = new ArrayList<>();

        // Kept outside the try so a failed create does not trigger a drop of a table that was
        // never made.
        executeUpdate(con, createSql);
        try {
            // The join keeps only rows with this call's process id, so it returns keys from this
            // file that are already in orb_meta_object.
            insertObjKeys(listofObjKeysFromXML, processId, con);
            // Step 3: Identify the objKeys already available in ORB_META_OBJECT
            // by comparing ORB file
            duplicates.addAll(getListofObjKeysFromDB(con, "from orb_meta_object omo, " + this.TABLENAME + " oot where omo.obj_key = oot.obj_key and oot.process_id = " + processId));
        } finally {
            // Step 4: drop tmp table
            executeUpdate(con, dropSql);
        }
        return duplicates;

    }

    /**
     * Starts from a generic BIGINT definition and overrides it when the platform string contains a
     * known name; the first matching branch wins. The MySQL branch gives the same text as the
     * default.
     */
    private String getCreateTableQuery() {
        String createTable = "create table ";
        String query = createTable + this.TABLENAME + " (obj_key varchar(255), process_id BIGINT)";
        if (this.platform.contains("OraclePlatform")) {
            query = createTable + this.TABLENAME + " (obj_key varchar2(255), process_id number(19))";
        } else if (this.platform.contains("SQLServerPlatform")) {
            query = createTable + this.TABLENAME + " (obj_key varchar(255), process_id NUMERIC(19))";
        } else if (this.platform.contains("MySQLPlatform")) {
            query = createTable + this.TABLENAME + " (obj_key varchar(255), process_id BIGINT)";
        }
        return query;
    }

    /**
     * Opens and closes one Statement per call; the connection stays open for the caller.
     */
    private void executeUpdate(Connection con, final String sql) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /**
     * All keys are sent as one batch with a single executeBatch. The positional values (?, ?) rely
     * on the create order of obj_key, then process_id.
     */
    private void insertObjKeys(List<String> listofObjKeysFromXML, final Long processId, final Connection con) throws SQLException {
        final String sqlQuery = "insert into " + this.TABLENAME + " values (?, ?)";

        try (PreparedStatement pstmt = con.prepareStatement(sqlQuery)) {
            for (String objKey : listofObjKeysFromXML) {
                pstmt.setString(1, objKey);
                pstmt.setLong(2, processId);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        }
    }

    private List<String> getListofObjKeysFromXML(final File file)
            throws ParserConfigurationException, SAXException, IOException {

        // Asks for a specific JAXP factory class through the system class loader. The next two
        // attributes limit external DTD and schema access during parsing.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document doc = dBuilder.parse(file);

        // optional, but recommended
        doc.getDocumentElement().normalize();

        // getElementsByTagName matches objectKey elements at any depth below the root.
        return getTextValuesByTagName(doc.getDocumentElement(), "objectKey");
    }

    /**
     * sql is a from/where tail shared by two queries: count(*) for the total, then omo.obj_key for
     * the rows. Keys are collected in a set, so repeated rows count once.
     */
    private Set<String> getListofObjKeysFromDB(final Connection con, final String sql) throws SQLException {
        Set<String> listofObjKeysFromDB = new HashSet<>();

        long total = getTotalCount(con, "select count(*) " + sql);

        try (Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("select omo.obj_key " + sql)) {
            while (rs.next()) {
                String objKey = rs.getString("obj_key");
                listofObjKeysFromDB.add(objKey);
                // Logs progress each time the number of distinct keys reaches a multiple of 1000.
                if (listofObjKeysFromDB.size() % 1000 == 0) {
                    long remaining = total - listofObjKeysFromDB.size();
                    if (total > 0) {
                        // Since remaining is total minus size, this equals size/total; with a
                        // total of 2500 at 1000 keys, remaining is 1500 and the log shows 40.00%.
                        double percentRemaining = (((double) (total - remaining) / total) * 100);
                        String format = new DecimalFormat("#0.00").format(percentRemaining) + "%";
                        logger.debug(format);
                    }
                }
            }
        }
        return listofObjKeysFromDB;
    }

    /**
     * Returns the first column of the last row read. It returns 0 when there are no rows or a
     * SQLException occurs, and a zero total turns off the percentage logging.
     */
    private long getTotalCount(Connection con, final String query) {

        try (Statement refreshStmt = con.createStatement();
                ResultSet refreshResult = refreshStmt.executeQuery(query)) {
            long count = 0;
            while (refreshResult.next()) {
                count = refreshResult.getLong(1);
            }
            return count;
        } catch (SQLException ex) {
            return 0L;
        }
    }

    /**
     * The set removes repeats after trimming, and the sort uses natural String order. For texts
     * "b", " a " and "b" the result is [a, b].
     */
    private List<String> getTextValuesByTagName(Element element, String tagName) {
        NodeList nodeList = element.getElementsByTagName(tagName);
        Set<String> set = new HashSet<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            set.add(getTextValue(nodeList.item(i)));
        }

        ArrayList<String> textValuesByTagName = new ArrayList<>(set);
        Collections.sort(textValuesByTagName);
        return textValuesByTagName;
    }

    /**
     * Joins only direct TEXT_NODE children, so nested elements and CDATA sections add nothing. An
     * element without text gives an empty string, which is then kept as a key.
     */
    private String getTextValue(Node node) {
        StringBuilder textValue = new StringBuilder();
        int length = node.getChildNodes().getLength();
        for (int i = 0; i < length; ++i) {
            Node child = node.getChildNodes().item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                textValue.append(child.getNodeValue());
            }
        }
        return textValue.toString().trim();
    }

}
