/*
 * Patch number 6, which rewrites stored Quartz trigger job data so that FTP deliveries no longer
 * request zipped output. execute scans every row of the triggers table and processData
 * deserializes each JOB_DATA blob into a JobDataMap. It then walks the orbitProcess outputs and
 * their deliveries, switching off the zip flag on FTP ones. Only changed rows are serialized again
 * and written back by saveDataMap through the same connection, with the current row's scheduler
 * name and trigger group held in fields.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FTPDeliveryZipOutputCorrectionPatch implements IOrbitPatch {

    private static final Logger logger = LoggerFactory.getLogger(FTPDeliveryZipOutputCorrectionPatch.class);
    
    @Autowired
    private DataSource datasource;
    
    /**
     * The table prefix comes from the Quartz job store setting and defaults to QRTZ_, giving a
     * table named QRTZ_TRIGGERS.
     */
    @Value("${spring.quartz.properties.org.quartz.jobStore.tablePrefix:QRTZ_}")
    private String tablePrefix;

    /**
     * These two fields hold the scheduler name and trigger group of the current row; execute sets
     * them before processData and saveDataMap reads them, so they are valid only while that row is
     * processed.
     */
    private String currentSchedName;

    private String currentTriggerGroup;

    @Override
    public void execute() throws OrbitPatchExecutionException {
        logger.info("Starting FTP zip output correction patch..");
        try (Connection con = this.datasource.getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("select SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP, JOB_DATA from "+this.tablePrefix+"TRIGGERS");){
         
            while (rs.next()) {
                Blob blob = rs.getBlob("JOB_DATA");
                String triggerName = rs.getString("TRIGGER_NAME");
                this.currentSchedName = rs.getString("SCHED_NAME");
                this.currentTriggerGroup = rs.getString("TRIGGER_GROUP");
                processData(con, blob, triggerName);
            }
        }  catch (Exception exception) {
            throw new OrbitPatchExecutionException("SQLException",exception);
        }
        
        logger.debug("Completed FTP zip output correction patch..");
    }

    private void processData(Connection con, Blob blob, String triggerName) throws SQLException, IOException, ClassNotFoundException {
        // Triggers with no job data are skipped.
        if(blob!=null) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(blob.getBinaryStream());) {
                boolean updateRequired = false;
                // The blob must hold a Java-serialized JobDataMap; the cast fails for any other
                // stored object.
                JobDataMap dataMap = (JobDataMap)objectInputStream.readObject();  // Could throw ClassNotFoundException
                if(dataMap.containsKey("orbitProcess") && dataMap.get("orbitProcess")!=null) {
                    OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
                    List<ScheduleOutput> outputs = orbitProcess.getOutputs();
                    if(outputs!=null && !outputs.isEmpty()) {
                        for (ScheduleOutput scheduleOutput : outputs) {
                            List<OutputDelivery> deliveries = scheduleOutput.getDeliveries();
                            if(deliveries!=null && !deliveries.isEmpty()) {
                                for (OutputDelivery delivery : deliveries) {
                                    // Only FTP deliveries that currently ask for zipped output are
                                    // changed; other delivery types keep their flag.
                                    if(DeliveryType.FTP.equals(delivery.getDeliveryType()) && delivery.isZipOuput()) {
                                    	logger.debug("delivery.isZipOuput() => {} for triggerName => {}",delivery.isZipOuput(),triggerName);
                                        delivery.setZipOuput(false);
                                        updateRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Rows with nothing to change are left untouched rather than rewritten.
                if(updateRequired) {
                    saveDataMap(triggerName, dataMap, con);
                }
            }
        }
    }

    private void saveDataMap(String triggerName, JobDataMap dataMap, Connection con) throws SQLException, IOException {
        try (final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
             PreparedStatement pstmt = con.prepareStatement(
                     "update " + this.tablePrefix + "TRIGGERS" + " set " + "JOB_DATA" + " = ? where " + "TRIGGER_NAME" + " = ?"
                     + " and SCHED_NAME = ? and TRIGGER_GROUP = ?");){
            
            objectStream.writeObject(dataMap);
            // Flushing before reading the byte array ensures buffered object data is included.
            objectStream.flush();
            byte[] yourBytes = byteStream.toByteArray();
            Blob blob = con.createBlob();
            // JDBC blob positions start at 1, so this writes the bytes from the start.
            blob.setBytes(1, yourBytes);
            pstmt.setBlob(1, blob);
            pstmt.setString(2, triggerName);
            pstmt.setString(3, this.currentSchedName);
            pstmt.setString(4, this.currentTriggerGroup);
            pstmt.executeUpdate();
        }
    }

    @Override
    public Long getPatchNumber() {
        return 6l;
    }

}
